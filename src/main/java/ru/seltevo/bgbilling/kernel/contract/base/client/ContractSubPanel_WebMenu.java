/*
 * Lists the self-service menus available to the current contract, marking the one flagged as
 * selected with "да" in the second column and leaving the others blank; the table is rebuilt on
 * each setData.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;

import javax.swing.table.DefaultTableModel;

/**
 * Меню личного кабинета договора: доступные меню, выбранное отмечено.
 */
public class ContractSubPanel_WebMenu
	extends ContractSubPanel
{
	private final DefaultTableModel rows = addTable( "webMenu", "Меню", "Выбрано" );

	@Override
	public void setData()
		throws Exception
	{
		rows.setRowCount( 0 );
		for( WebMenuItem item : getContext().getPort( BGWebService.class ).webMenuContractList( getContractId() ) )
		{
			rows.addRow( new Object[] { item.getTitle(), item.isSelected() ? "да" : "" } );
		}
	}
}
