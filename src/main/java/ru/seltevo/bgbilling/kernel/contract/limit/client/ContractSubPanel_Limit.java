/*
 * Contract sub-panel that shows the contract's balance limit in one label.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.client;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;

/**
 * Лимит баланса договора.
 */
public class ContractSubPanel_Limit
	extends ContractSubPanel
{
	private final JLabel limit = addLabel( "limit" );

	@Override
	public void setData()
		throws Exception
	{
		// Each call to setData loads the whole contract through ContractService to read its
		// balance limit and rebuilds the label text. Nothing is cached between calls.
		limit.setText( "Лимит: " + getContext().getPort( ContractService.class ).contractGet( getContractId() ).getBalanceLimit() );
	}
}
