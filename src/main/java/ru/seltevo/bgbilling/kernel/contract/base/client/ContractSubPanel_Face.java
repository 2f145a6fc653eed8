/*
 * Shows and saves whether a contract is a natural person or a legal entity. setData selects the
 * combo entry from the stored person type, and the button sends the chosen ContractFace.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;

/**
 * Лицо договора: физическое или юридическое; выбранное лицо сохраняется кнопкой.
 */
public class ContractSubPanel_Face
	extends ContractSubPanel
{
	private final JComboBox<String> face = new JComboBox<>( new String[] { "Физическое", "Юридическое" } );

	public ContractSubPanel_Face()
	{
		JButton save = new JButton( "Сохранить" );
		save.setName( "saveFace" );
		save.addActionListener( e -> tryCall( () -> {
			// The combo index is used as the ContractFace ordinal, so the entries must keep the
			// order of its constants. fireContractChanged runs only if the update returned without
			// an exception.
			getContext().getPort( ContractService.class ).contractFaceUpdate( getContractId(), ContractFace.values()[face.getSelectedIndex()] );
			fireContractChanged();
		} ) );
		face.setName( "face" );
		JPanel panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		panel.add( new JLabel( "Лицо:" ) );
		panel.add( face );
		panel.add( save );
		add( panel, BorderLayout.NORTH );
	}

	@Override
	public void setData()
		throws Exception
	{
		// Person type 0 selects the first entry; any other value selects the second.
		face.setSelectedIndex( getContext().getPort( ContractService.class ).contractGet( getContractId() ).getPersonType() == 0 ? 0 : 1 );
	}
}
