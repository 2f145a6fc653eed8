/*
 * Event for a customer cancelling a tariff change. It carries the contract tariff record now in
 * effect and the record it replaced, along with the user and contract ids passed to the customer
 * tariff event base.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;

/**
 * Отмена клиентом смены тарифа: запись contractTariff заменила запись previous.
 */
public class CancelTariffEvent
	extends CustomerTariffEvent
{
	/**
	 * Record in effect after the cancellation.
	 */
	private final ContractTariff contractTariff;
	/**
	 * Record that was replaced.
	 */
	private final ContractTariff previousContractTariff;

	public CancelTariffEvent( int userId, int contractId, ContractTariff contractTariff, ContractTariff previousContractTariff )
	{
		super( userId, contractId );
		this.contractTariff = contractTariff;
		this.previousContractTariff = previousContractTariff;
	}

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	public ContractTariff getPreviousContractTariff()
	{
		return previousContractTariff;
	}
}
