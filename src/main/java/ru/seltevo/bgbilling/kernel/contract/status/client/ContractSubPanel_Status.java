/*
 * Contract tab showing the contract's status change log in one panel placed in the centre.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.BorderLayout;

import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;

/**
 * Статус договора: журнал смены его статусов.
 */
public class ContractSubPanel_Status
	extends ContractSubPanel
{
	private final StatusLogPanel log = new StatusLogPanel();

	public ContractSubPanel_Status()
	{
		add( log, BorderLayout.CENTER );
	}

	/**
	 * Builds the log panel first and then loads the status log into it, on every call.
	 */
	@Override
	public void setData()
		throws Exception
	{
		log.build();
		log.loadStatusLogData();
	}
}
