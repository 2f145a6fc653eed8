/*
 * Shows the contract's accounting period on a contract sub-panel: setData reads the contract
 * through the ContractService port using the panel's contract id, then puts its start and end
 * dates, formatted as one period, into a label.
 */
package ru.seltevo.bgbilling.kernel.contract.period.client;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Учётный период договора: даты его начала и окончания.
 */
public class ContractSubPanel_Period
	extends ContractSubPanel
{
	private final JLabel period = addLabel( "period" );

	@Override
	public void setData()
		throws Exception
	{
		Contract contract = getContext().getPort( ContractService.class ).contractGet( getContractId() );
		period.setText( "Период: " + TimeUtils.formatPeriod( new Period( contract.getDateFrom(), contract.getDateTo() ) ) );
	}
}
