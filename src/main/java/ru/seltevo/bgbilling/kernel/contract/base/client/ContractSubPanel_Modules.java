/*
 * Shows the modules of the current contract as id and title rows of a table, asking the module
 * service for them each time setData runs.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;

import javax.swing.table.DefaultTableModel;

/**
 * Модули, подключённые к договору.
 */
public class ContractSubPanel_Modules
	extends ContractSubPanel
{
	private final DefaultTableModel rows = addTable( "modules", "Код", "Модуль" );

	@Override
	public void setData()
		throws Exception
	{
		// Clears the old rows so that repeated refreshes don't duplicate entries.
		rows.setRowCount( 0 );
		for( BGModule module : getContext().getPort( ModuleService.class ).contractModules( getContractId() ) )
		{
			rows.addRow( new Object[] { module.getId(), module.getTitle() } );
		}
	}
}
