/*
 * Shows the contract's parameters as title and value rows and lets the user overwrite the selected
 * one through a text field and a save button. setData loads a map from parameter id to type code
 * and then the parameter list, which stays in table row order, so a selected row index also
 * indexes the list. save picks the update call by type, checks date and list text, then reloads
 * through setData.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.IdTitleValue;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Параметры договора (его группы параметров) с их значениями. Значение выбранного параметра
 * правится в поле под таблицей и сохраняется кнопкой: текст, дата (дд.мм.гггг), флаг ("да" или
 * "нет") и значение списка по его названию; пустое значение очищает параметр.
 */
public class ContractSubPanel_Parameters
	extends ContractSubPanel
{
	private final DefaultTableModel rows = addTable( "parameters", "Параметр", "Значение" );
	private final JTextField value = new JTextField( 30 );
	/**
	 * Row-aligned copy of the last loaded parameters; it starts empty so the selection listener
	 * and save see no rows before the first load.
	 */
	private List<IdTitleValue> parameters = List.of();
	/**
	 * Parameter id to type code, refilled on every setData; save looks the type up here.
	 */
	private final Map<Integer, Integer> types = new HashMap<>();

	public ContractSubPanel_Parameters()
	{
		table.getSelectionModel().addListSelectionListener( e -> {
			int row = table.getSelectedRow();
			// Copies the selected row's value into the edit field, or clears the field when no row
			// is selected, the index is past the list or the value is null.
			value.setText( row >= 0 && row < parameters.size() && parameters.get( row ).getValue() != null ? parameters.get( row ).getValue() : "" );
		} );
		value.setName( "parameterValue" );
		JButton save = new JButton( "Сохранить" );
		save.setName( "saveParameter" );
		save.addActionListener( e -> tryCall( this::save ) );
		JPanel editPanel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		editPanel.add( new JLabel( "Значение:" ) );
		editPanel.add( value );
		editPanel.add( save );
		add( editPanel, BorderLayout.SOUTH );
	}

	@Override
	public void setData()
		throws Exception
	{
		// Remembers the selected row before the rows are rebuilt, because clearing the model drops
		// the selection; it is restored at the end if that index still exists.
		int selected = table.getSelectedRow();
		types.clear();
		for( ContractParameterGroupAttr attr : getContext().getPort( ContractParameterService.class ).contractParameterGroupAttrList() )
		{
			types.put( attr.getId(), attr.getType() );
		}
		parameters = getContext().getPort( ContractService.class ).contractParameterList( getContractId() );
		rows.setRowCount( 0 );
		for( IdTitleValue parameter : parameters )
		{
			rows.addRow( new Object[] { parameter.getTitle(), parameter.getValue() } );
		}
		if( selected >= 0 && selected < rows.getRowCount() )
		{
			table.setRowSelectionInterval( selected, selected );
		}
	}

	@Override
	public void editItem()
	{
		value.requestFocusInWindow();
	}

	private void save()
		throws Exception
	{
		int row = table.getSelectedRow();
		if( row < 0 )
		{
			throw new BGMessageException( "Выберите параметр" );
		}
		int contractId = getContractId();
		int parameterId = parameters.get( row ).getId();
		String text = value.getText().trim();
		ContractService service = getContext().getPort( ContractService.class );
		// An id missing from the map is looked up as code 0, and a code with no matching type
		// becomes SEPARATOR, which falls to the default branch and is rejected.
		EntitySpecAttrType type = EntitySpecAttrType.optEntitySpecAttrType( types.getOrDefault( parameterId, 0 ) ).orElse( EntitySpecAttrType.SEPARATOR );
		switch( type )
		{
			case TEXT -> service.contractParameterTextUpdate( contractId, new EntityAttrText( contractId, parameterId, text ) );
			case DATE -> {
				Date date = TimeUtils.parseDate( text, "dd.MM.yyyy" );
				// Empty text passes as a null date, which clears the parameter; only non-empty
				// text that fails to parse as dd.MM.yyyy is rejected, for example text written
				// with dashes.
				if( date == null && !text.isEmpty() )
				{
					throw new BGMessageException( "Неверная дата \"" + text + "\", нужна дд.мм.гггг" );
				}
				service.contractParameterDateUpdate( contractId, new EntityAttrDate( contractId, parameterId, date ) );
			}
			// Any text other than "да" in any letter case, including empty text, saves false.
			case BOOLEAN -> service.contractParameterBooleanUpdate( contractId, new EntityAttrBoolean( contractId, parameterId, "да".equalsIgnoreCase( text ) ) );
			case LIST -> {
				// Item id 0 means no match; if titles repeat, the last item whose title equals the
				// text exactly wins.
				int itemId = 0;
				for( IdTitle item : getContext().getPort( ContractParameterService.class ).contractParameterListItems( parameterId ) )
				{
					if( item.getTitle().equals( text ) )
					{
						itemId = item.getId();
					}
				}
				if( itemId == 0 && !text.isEmpty() )
				{
					throw new BGMessageException( "Нет значения \"" + text + "\" в списке параметра" );
				}
				service.contractParameterListUpdate( contractId, new EntityAttrList( contractId, parameterId, itemId, text ) );
			}
			default -> throw new BGMessageException( "Параметр типа \"" + type.getTypeTitle() + "\" здесь не изменяется" );
		}
		// Reloads the table so the saved value shows; setData keeps the same row selected.
		setData();
	}
}
