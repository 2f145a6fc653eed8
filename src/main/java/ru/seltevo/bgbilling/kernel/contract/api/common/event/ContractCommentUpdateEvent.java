package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Событие: комментарий договора нужно пересоздать по его шаблону.
 */
public class ContractCommentUpdateEvent
	extends Event
{
	public ContractCommentUpdateEvent( int userId, int contractId )
	{
		// Event takes module, contract, user in that order. This constructor takes user first;
		// module is 0.
		super( 0, contractId, userId );
	}
}
