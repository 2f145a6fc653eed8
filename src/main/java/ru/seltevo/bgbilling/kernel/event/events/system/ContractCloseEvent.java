package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Закрытие договора датой date. С check=true - проверка перед закрытием: обработчик запрещает
 * его, установив текст ошибки; с check=false - договор закрыт.
 */
public class ContractCloseEvent
	extends Event
{
	private final Date date;
	private final boolean check;
	/**
	 * Read after a check=true call; null means closing may go ahead. A later handler overwrites an
	 * earlier error.
	 */
	private String error;

	public ContractCloseEvent( int userId, int contractId, Date date, boolean check )
	{
		super( 0, contractId, userId );
		this.date = date;
		this.check = check;
	}

	public Date getDate()
	{
		return date;
	}

	public boolean isCheck()
	{
		return check;
	}

	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}
}
