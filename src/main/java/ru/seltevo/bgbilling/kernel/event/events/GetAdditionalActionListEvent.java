package ru.seltevo.bgbilling.kernel.event.events;

/**
 * Запрос дополнительных действий договора contractId для оператора userId.
 */
public class GetAdditionalActionListEvent
	extends AdditionalActionListEvent
{
	public GetAdditionalActionListEvent( int userId, int contractId )
	{
		// The superclass takes contract before user, the reverse of this constructor's order.
		super( contractId, userId );
	}
}
