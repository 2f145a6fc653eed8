/*
 * Carries only the id of the deleted contract tariff record, with the contract and the operator,
 * so listeners must look up anything else by that id.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Удалена запись тарифного плана договора.
 */
public class ContractTariffDeleteEvent
	extends Event
{
	private final int contractTariffId;

	public ContractTariffDeleteEvent( int userId, int contractId, int contractTariffId )
	{
		super( 0, contractId, userId );
		this.contractTariffId = contractTariffId;
	}

	public int getContractTariffId()
	{
		return contractTariffId;
	}
}
