/*
 * Names a deleted personal tariff by id along with its contract and the operator; no tariff data
 * travels with it.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Удалён персональный тариф договора.
 */
public class PersonalTariffDeleteEvent
	extends Event
{
	private final int personalTariffId;

	public PersonalTariffDeleteEvent( int userId, int contractId, int personalTariffId )
	{
		super( 0, contractId, userId );
		this.personalTariffId = personalTariffId;
	}

	public int getPersonalTariffId()
	{
		return personalTariffId;
	}
}
