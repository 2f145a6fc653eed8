/*
 * Pairs a contract id with a tariff group id; both start at 0 and are set through setters that
 * return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Группа тарифов договора.
 */
public class ContractTariffGroup
{
	private int contractId;
	private int tariffGroupId;

	public int getContractId()
	{
		return contractId;
	}

	public ContractTariffGroup setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getTariffGroupId()
	{
		return tariffGroupId;
	}

	public ContractTariffGroup setTariffGroupId( int tariffGroupId )
	{
		this.tariffGroupId = tariffGroupId;
		return this;
	}
}
