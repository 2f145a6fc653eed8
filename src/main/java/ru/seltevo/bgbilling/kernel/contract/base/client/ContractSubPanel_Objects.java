/*
 * Lists each object of the current contract with its title and its date range, formatted as one
 * period, rebuilding the table on every setData call.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

import javax.swing.table.DefaultTableModel;

/**
 * Объекты договора: название, тип, период.
 */
public class ContractSubPanel_Objects
	extends ContractSubPanel
{
	private final DefaultTableModel rows = addTable( "objects", "Объект", "Период" );

	@Override
	public void setData()
		throws Exception
	{
		rows.setRowCount( 0 );
		for( ContractObject object : getContext().getPort( ContractObjectService.class ).contractObjectList( getContractId() ) )
		{
			// Both dates are wrapped into a Period so that TimeUtils formats them as a single text
			// for the period column.
			rows.addRow( new Object[] { object.getTitle(), TimeUtils.formatPeriod( new Period( object.getDateFrom(), object.getDateTo() ) ) } );
		}
	}
}
