/*
 * Carries a customer's request to change tariff: the contract tariff record being replaced, the
 * tariff group, the target plan, the start date and a comment. All fields start at 0 or null and
 * are set through chained setters; nothing here validates them, so an id of 0 or a null fromDate
 * reaches the consumer unchanged.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

/**
 * Смена тарифа клиентом: запись тарифа договора, которую он меняет, тарифная группа и план, на
 * который он переходит, с даты fromDate.
 */
public class ContractTariffChangeData
{
	private int fromContractTariffId;
	private int tariffGroupId;
	private int toTariffPlanId;
	/**
	 * Date is mutable and stored by reference, so later changes to the caller's Date object show
	 * through getFromDate.
	 */
	private Date fromDate;
	private String comment;

	public int getFromContractTariffId()
	{
		return fromContractTariffId;
	}

	public ContractTariffChangeData setFromContractTariffId( int fromContractTariffId )
	{
		this.fromContractTariffId = fromContractTariffId;
		return this;
	}

	public int getTariffGroupId()
	{
		return tariffGroupId;
	}

	public ContractTariffChangeData setTariffGroupId( int tariffGroupId )
	{
		this.tariffGroupId = tariffGroupId;
		return this;
	}

	public int getToTariffPlanId()
	{
		return toTariffPlanId;
	}

	public ContractTariffChangeData setToTariffPlanId( int toTariffPlanId )
	{
		this.toTariffPlanId = toTariffPlanId;
		return this;
	}

	public Date getFromDate()
	{
		return fromDate;
	}

	public ContractTariffChangeData setFromDate( Date fromDate )
	{
		this.fromDate = fromDate;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ContractTariffChangeData setComment( String comment )
	{
		this.comment = comment;
		return this;
	}
}
