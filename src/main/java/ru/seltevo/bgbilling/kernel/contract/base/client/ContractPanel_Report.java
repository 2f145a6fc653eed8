/*
 * Read-only table summarising a contract. setData fetches the contract info and the parameter list
 * from ContractService and rewrites every row: fixed rows in FIELDS order, then one row per
 * parameter.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.model.IdTitleValue;

/**
 * Вкладка "Отчет" редактора договора: сводка договора - его основные данные и значения его
 * параметров.
 */
public class ContractPanel_Report
	extends ContractPanel
{
	/**
	 * Each pair is a JSON key of the contract object and the label shown for it. The array order
	 * is the row order.
	 */
	private static final String[][] FIELDS = { { "title", "Договор" }, { "comment", "Комментарий" }, { "date1", "Дата начала" },
		{ "date2", "Дата окончания" }, { "status", "Статус" }, { "limit", "Лимит" }, { "objects", "Объекты" } };

	private final DefaultTableModel model = new DefaultTableModel( new Object[] { "Свойство", "Значение" }, 0 )
	{
		@Override
		public boolean isCellEditable( int row, int column )
		{
			return false;
		}
	};

	public ContractPanel_Report( ContractEditor editor )
	{
		init( editor );
		setLayout( new BorderLayout() );
		JTable table = new JTable( model );
		table.setName( "report" );
		add( new JScrollPane( table ), BorderLayout.CENTER );
	}

	@Override
	public void setData()
		throws Exception
	{
		ContractService service = getContext().getPort( ContractService.class );
		JSONObject contract = service.contractInfoGet( getContractId() ).optJSONObject( "contract" );
		// Old rows are dropped first. Seven fixed rows plus three parameters give ten rows.
		model.setRowCount( 0 );
		for( String[] field : FIELDS )
		{
			// If the reply has no contract object, every fixed row shows an empty value. optString
			// also gives an empty string for a missing key.
			model.addRow( new Object[] { field[1], contract != null ? contract.optString( field[0] ) : "" } );
		}
		for( IdTitleValue parameter : service.contractParameterList( getContractId() ) )
		{
			model.addRow( new Object[] { parameter.getTitle(), parameter.getValue() } );
		}
	}
}
