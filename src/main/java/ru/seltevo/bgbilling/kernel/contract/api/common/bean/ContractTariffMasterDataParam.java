package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Запрос данных мастера тарифа договора: договор, запись тарифа (0 - новая), действие мастера и
 * фильтр списка планов (ключ из списка фильтров мастера).
 */
public class ContractTariffMasterDataParam
{
	/**
	 * Действие мастера: новая запись, изменение, копия или смена тарифа записи.
	 */
	public enum Mode
	{
		/**
		 * Constant order and names are part of the request.
		 */
		NEW,
		EDIT,
		COPY,
		CHANGE
	}

	private int contractId;
	/**
	 * 0 means a new record; the other modes name an existing one.
	 */
	private int contractTariffId;
	/**
	 * Null until set.
	 */
	private Mode mode;
	/**
	 * Key from the master's filter list; null until set.
	 */
	private String filterKey;

	public int getContractId()
	{
		return contractId;
	}

	public ContractTariffMasterDataParam setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getContractTariffId()
	{
		return contractTariffId;
	}

	public ContractTariffMasterDataParam setContractTariffId( int contractTariffId )
	{
		this.contractTariffId = contractTariffId;
		return this;
	}

	public Mode getMode()
	{
		return mode;
	}

	public ContractTariffMasterDataParam setMode( Mode mode )
	{
		this.mode = mode;
		return this;
	}

	public String getFilterKey()
	{
		return filterKey;
	}

	public ContractTariffMasterDataParam setFilterKey( String filterKey )
	{
		this.filterKey = filterKey;
		return this;
	}
}
