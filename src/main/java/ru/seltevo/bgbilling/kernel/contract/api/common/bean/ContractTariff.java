package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Тарифный план договора.
 */
public class ContractTariff
{
	private int tariffPlanId;

	public int getTariffPlanId()
	{
		return tariffPlanId;
	}

	public ContractTariff setTariffPlanId( int tariffPlanId )
	{
		this.tariffPlanId = tariffPlanId;
		return this;
	}
}
