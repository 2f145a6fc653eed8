/*
 * Shows the contract's password change log as rows of time and user id; setData rebuilds the table
 * from the service log, passing null for both extra arguments.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.TimeUtils;

import javax.swing.table.DefaultTableModel;

/**
 * Доступ к статистике через Web: журнал смены пароля договора.
 */
public class ContractSubPanel_WebStat
	extends ContractSubPanel
{
	private final DefaultTableModel rows = addTable( "passwordLog", "Время смены пароля", "Пользователь" );

	@Override
	public void setData()
		throws Exception
	{
		rows.setRowCount( 0 );
		for( ContractPasswordLogItem item : getContext().getPort( ContractService.class ).contractPasswordLogs( getContractId(), null, null ).getList() )
		{
			// Times are shown down to the second, as day.month.year hours:minutes:seconds.
			rows.addRow( new Object[] { TimeUtils.format( item.getDatetime(), "dd.MM.yyyy HH:mm:ss" ), item.getUserId() } );
		}
	}
}
