/*
 * Read-only table of the additional actions that the script service lists for the contract, one
 * row per action with its id and title.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;

import javax.swing.table.DefaultTableModel;

/**
 * Дополнительные действия, которые можно выполнить над договором.
 */
public class ContractSubPanel_Additional
	extends ContractSubPanel
{
	/**
	 * Field initialisation runs after the superclass constructor has set the BorderLayout, so the
	 * table lands in the centre.
	 */
	private final DefaultTableModel rows = addTable( "actions", "Код", "Действие" );

	@Override
	public void setData()
		throws Exception
	{
		rows.setRowCount( 0 );
		for( AdditionalContractAction action : getContext().getPort( ContractScriptService.class ).additionalContractActionList( getContractId(), false ) )
		{
			rows.addRow( new Object[] { action.getId(), action.getTitle() } );
		}
	}
}
