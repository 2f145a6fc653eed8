/*
 * Lists the behaviour scripts of the current contract with their period and comment, rebuilding
 * the table each time setData runs.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.common.TimeUtils;

import javax.swing.table.DefaultTableModel;

/**
 * Скрипты поведения договора с периодами.
 */
public class ContractSubPanel_Script
	extends ContractSubPanel
{
	private final DefaultTableModel rows = addTable( "scripts", "Скрипт", "Период", "Комментарий" );

	@Override
	public void setData()
		throws Exception
	{
		rows.setRowCount( 0 );
		for( ContractScript script : getContext().getPort( ContractScriptService.class ).contractScriptList( getContractId() ) )
		{
			// A script without a period gets an empty cell instead of passing null to the
			// formatter.
			String period = script.getPeriod() == null ? "" : TimeUtils.formatPeriod( script.getPeriod() );
			rows.addRow( new Object[] { script.getScript(), period, script.getComment() } );
		}
	}
}
