/*
 * Carries a contract tariff record that was just written, with add telling a listener whether it
 * was inserted or an existing record was changed.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Записана запись тарифного плана договора: новая (add) или изменённая.
 */
public class ContractTariffUpdateEvent
	extends Event
{
	private final ContractTariff contractTariff;
	private final boolean add;

	public ContractTariffUpdateEvent( int userId, int contractId, ContractTariff contractTariff, boolean add )
	{
		// The contract id is passed separately rather than read from contractTariff.
		super( 0, contractId, userId );
		this.contractTariff = contractTariff;
		this.add = add;
	}

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	public boolean isAdd()
	{
		return add;
	}
}
