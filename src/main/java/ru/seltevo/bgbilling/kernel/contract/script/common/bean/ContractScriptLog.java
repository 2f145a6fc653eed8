/*
 * A script run log entry that extends the global script log entry with the contract code;
 * setContractId returns this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;

/**
 * Запись журнала выполнения скрипта по договору.
 */
public class ContractScriptLog
	extends GlobalScriptLog
{
	private int contractId;

	public int getContractId()
	{
		return contractId;
	}

	public ContractScriptLog setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}
}
