package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;

/**
 * Значение тарифной переменной в записи тарифа договора (таблица contract_tariff_vars); null -
 * значение не задано, действует значение переменной по умолчанию.
 */
public class ContractTariffVar
{
	/**
	 * The variable definition; the bean holds it by reference.
	 */
	private TariffVar tariffVar;
	/**
	 * Code of the ContractTariff record this value belongs to.
	 */
	private int contractTariffId;
	/**
	 * Kept as text whatever the variable's type. Null leaves the variable's default in force.
	 */
	private String value;

	public TariffVar getTariffVar()
	{
		return tariffVar;
	}

	public ContractTariffVar setTariffVar( TariffVar tariffVar )
	{
		this.tariffVar = tariffVar;
		return this;
	}

	public int getContractTariffId()
	{
		return contractTariffId;
	}

	public ContractTariffVar setContractTariffId( int contractTariffId )
	{
		this.contractTariffId = contractTariffId;
		return this;
	}

	public String getValue()
	{
		return value;
	}

	public ContractTariffVar setValue( String value )
	{
		this.value = value;
		return this;
	}
}
