/*
 * Shows one checkbox per contract group and saves the checked set as the contract's group bitmask,
 * where group id n is bit n. setData rebuilds the boxes from the group list and the stored mask.
 * save reads the contract again, changes only the bits of the shown boxes and sends the contract
 * back.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;

/**
 * Группы договора: флажок каждой группы отмечен, если договор в ней; отмеченные группы сохраняются
 * кнопкой (метки групп договора сервер приводит к ним).
 */
public class ContractSubPanel_Group
	extends ContractSubPanel
{
	private final JPanel groupsPanel = new JPanel( new GridLayout( 0, 1 ) );
	/**
	 * Kept parallel to the boxes in groupsPanel so that save can walk them. It stays empty until
	 * setData runs, and save then leaves the mask unchanged.
	 */
	private final List<JCheckBox> groups = new ArrayList<>();

	public ContractSubPanel_Group()
	{
		JButton save = new JButton( "Сохранить" );
		save.setName( "saveGroups" );
		save.addActionListener( e -> tryCall( this::save ) );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		buttons.add( save );
		JPanel top = new JPanel( new BorderLayout() );
		top.add( groupsPanel, BorderLayout.NORTH );
		add( new JScrollPane( top ), BorderLayout.CENTER );
		add( buttons, BorderLayout.SOUTH );
	}

	@Override
	public void setData()
		throws Exception
	{
		long mask = getContext().getPort( ContractService.class ).contractGet( getContractId() ).getGroups();
		groups.clear();
		groupsPanel.removeAll();
		for( ContractGroup group : getContext().getPort( ContractGroupService.class ).contractGroupList( true, "id" ) )
		{
			// With mask 5 (binary 101), groups 0 and 2 start checked and group 1 does not.
			JCheckBox box = new JCheckBox( group.getTitle(), (mask & (1L << group.getId())) != 0 );
			box.setName( "group_" + group.getId() );
			box.putClientProperty( "id", group.getId() );
			groups.add( box );
			groupsPanel.add( box );
		}
		// The boxes are replaced after the panel may already be on screen, so layout and painting
		// must be redone.
		revalidate();
		repaint();
	}

	private void save()
		throws Exception
	{
		ContractService service = getContext().getPort( ContractService.class );
		// Fetching the contract afresh keeps the bits of groups that have no box here.
		Contract contract = service.contractGet( getContractId() );
		long mask = contract.getGroups();
		for( JCheckBox box : groups )
		{
			long bit = 1L << (Integer)box.getClientProperty( "id" );
			// From mask 5, an unchecked box for group 2 and a checked box for group 1 give 5 & ~4
			// = 1, then 1 | 2 = 3.
			mask = box.isSelected() ? mask | bit : mask & ~bit;
		}
		service.contractUpdate( getContractId(), contract.setGroups( mask ) );
		fireContractChanged();
	}
}
