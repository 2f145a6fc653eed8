package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Смена тарифа договора клиентом или её отмена. Обработчик может запретить её (error), дать
 * клиенту сообщение (message) или выполнить её сам (processed).
 */
public abstract class CustomerTariffEvent
	extends Event
{
	/**
	 * error and message stay null and processed stays false until a handler sets them; a later
	 * handler overwrites what an earlier one set.
	 */
	private String error;
	private String message;
	private boolean processed;

	protected CustomerTariffEvent( int userId, int contractId )
	{
		super( 0, contractId, userId );
	}

	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed( boolean processed )
	{
		this.processed = processed;
	}
}
