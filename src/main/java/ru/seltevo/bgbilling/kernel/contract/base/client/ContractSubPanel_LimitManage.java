/*
 * Label showing the contract's balance limit followed by its balance mode.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;

/**
 * Управление лимитом из личного кабинета: лимит договора и его режим баланса.
 */
public class ContractSubPanel_LimitManage
	extends ContractSubPanel
{
	private final JLabel limit = addLabel( "limit" );

	@Override
	public void setData()
		throws Exception
	{
		Contract contract = getContext().getPort( ContractService.class ).contractGet( getContractId() );
		// Mode 0 is shown as credit and any other value as debit. A limit of 500 in mode 0 reads
		// "Лимит: 500 (кредит)".
		limit.setText( "Лимит: " + contract.getBalanceLimit() + (contract.getBalanceMode() == 0 ? " (кредит)" : " (дебет)") );
	}
}
