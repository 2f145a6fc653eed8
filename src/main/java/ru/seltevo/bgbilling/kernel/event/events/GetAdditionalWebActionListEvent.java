package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.common.ParameterMap;

/**
 * Запрос дополнительных действий договора contractId для личного кабинета клиента с параметрами
 * запроса кабинета; userId - оператор, null - сам клиент.
 */
public class GetAdditionalWebActionListEvent
	extends AdditionalActionListEvent
{
	/**
	 * Not set by the constructor; it stays null until setParams is called.
	 */
	private ParameterMap params;

	public GetAdditionalWebActionListEvent( int contractId, Integer userId )
	{
		// A null userId means the customer acts alone, and is passed on as operator 0.
		super( contractId, userId != null ? userId : 0 );
	}

	public ParameterMap getParams()
	{
		return params;
	}

	public void setParams( ParameterMap params )
	{
		this.params = params;
	}
}
