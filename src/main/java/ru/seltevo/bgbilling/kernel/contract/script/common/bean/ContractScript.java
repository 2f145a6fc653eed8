package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import ru.seltevo.common.model.Period;

/**
 * Скрипт, подключённый к договору на период.
 */
public class ContractScript
{
	private int contractId;
	private int scriptId;
	private Period period;

	public int getContractId()
	{
		return contractId;
	}

	public ContractScript setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getScriptId()
	{
		return scriptId;
	}

	public ContractScript setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
		return this;
	}

	public Period getPeriod()
	{
		return period;
	}

	public ContractScript setPeriod( Period period )
	{
		this.period = period;
		return this;
	}
}
