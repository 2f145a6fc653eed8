package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Удаление договора из модуля moduleId. С check=true - проверка перед удалением: обработчик
 * запрещает его, установив текст ошибки; с check=false - модуль удаляет свои данные договора.
 */
public class ContractDeleteEvent
	extends Event
{
	private final boolean check;
	private String error;

	public ContractDeleteEvent( int moduleId, int userId, int contractId, boolean check )
	{
		// Unlike most events here, the module id is passed through, so handlers can see which
		// module is removing the contract.
		super( moduleId, contractId, userId );
		this.check = check;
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
