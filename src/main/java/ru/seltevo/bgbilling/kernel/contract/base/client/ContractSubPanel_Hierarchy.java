/*
 * Read-only table of the contract's sub-contracts as returned by ContractService, one row per
 * contract with its id and title.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;

import javax.swing.table.DefaultTableModel;

/**
 * Иерархия договора: его субдоговоры.
 */
public class ContractSubPanel_Hierarchy
	extends ContractSubPanel
{
	private final DefaultTableModel rows = addTable( "subContracts", "Код", "Субдоговор" );

	@Override
	public void setData()
		throws Exception
	{
		// Old rows are cleared so that a reload does not append to them.
		rows.setRowCount( 0 );
		for( Contract contract : getContext().getPort( ContractService.class ).contractSubList( getContractId(), 0, false, null ) )
		{
			rows.addRow( new Object[] { contract.getId(), contract.getTitle() } );
		}
	}
}
