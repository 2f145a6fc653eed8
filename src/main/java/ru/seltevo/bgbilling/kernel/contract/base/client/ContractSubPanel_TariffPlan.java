/*
 * Lists the tariff plans of the current contract with period and comment, showing plan titles
 * rather than ids. setData first builds a map of all plan ids to titles, then looks up each of the
 * contract's tariffs in it.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.util.HashMap;
import java.util.Map;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;

import javax.swing.table.DefaultTableModel;

/**
 * Тарифные планы договора с периодами.
 */
public class ContractSubPanel_TariffPlan
	extends ContractSubPanel
{
	private final DefaultTableModel rows = addTable( "tariffs", "Тарифный план", "Период", "Комментарий" );

	@Override
	public void setData()
		throws Exception
	{
		rows.setRowCount( 0 );
		Map<Integer, String> titles = new HashMap<>();
		for( IdTitle plan : getContext().getPort( TariffService.class ).tariffPlanTitles() )
		{
			titles.put( plan.getId(), plan.getTitle() );
		}
		for( ContractTariff tariff : getContext().getPort( ContractTariffService.class ).contractTariffList( getContractId(), false, 0, 0 ) )
		{
			String period = tariff.getPeriod() == null ? "" : TimeUtils.formatPeriod( tariff.getPeriod() );
			// A plan id missing from the title map is shown as its number, for example 17 becomes
			// "17".
			rows.addRow( new Object[] { titles.getOrDefault( tariff.getTariffPlanId(), String.valueOf( tariff.getTariffPlanId() ) ), period, tariff.getComment() } );
		}
	}
}
