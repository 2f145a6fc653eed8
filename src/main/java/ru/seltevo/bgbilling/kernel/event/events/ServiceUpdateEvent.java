/*
 * Carries a contract service that was written; the contract id is read from the service, so
 * contractService must not be null, and the operator comes from userId.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Записана услуга договора.
 */
public class ServiceUpdateEvent
	extends Event
{
	private final ContractService contractService;

	public ServiceUpdateEvent( int userId, ContractService contractService )
	{
		super( 0, contractService.getContractId(), userId );
		this.contractService = contractService;
	}

	public ContractService getContractService()
	{
		return contractService;
	}
}
