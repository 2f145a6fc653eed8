/*
 * Event that carries a contract's new password, tied to the contract id and the acting user id
 * passed to the base event.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Событие смены пароля договора.
 */
public class ContractPasswordChangedEvent
	extends Event
{
	/**
	 * Kept exactly as passed to the constructor, including null.
	 */
	private final String password;

	public ContractPasswordChangedEvent( int userId, int contractId, String password )
	{
		super( 0, contractId, userId );
		this.password = password;
	}

	/**
	 * Новый пароль.
	 */
	public String getPassword()
	{
		return password;
	}
}
