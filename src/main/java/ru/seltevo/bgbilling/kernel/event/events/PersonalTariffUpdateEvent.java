/*
 * Names a personal tariff that was written by its id only, so a listener that needs its contents
 * must load them itself by that id.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Записан персональный тариф договора.
 */
public class PersonalTariffUpdateEvent
	extends Event
{
	private final int personalTariffId;

	public PersonalTariffUpdateEvent( int userId, int contractId, int personalTariffId )
	{
		super( 0, contractId, userId );
		this.personalTariffId = personalTariffId;
	}

	public int getPersonalTariffId()
	{
		return personalTariffId;
	}
}
