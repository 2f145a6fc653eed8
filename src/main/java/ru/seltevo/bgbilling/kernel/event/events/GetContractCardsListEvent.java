/*
 * Collects contract cards from listeners into a list supplied by the caller; the reference is
 * final and has no setter, so listeners can only add to that same list, which must be mutable.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос списка карточек договора: обработчики добавляют свои карточки в список.
 */
public class GetContractCardsListEvent
	extends Event
{
	private final List<ContractCard> cards;

	public GetContractCardsListEvent( int userId, int contractId, List<ContractCard> cards )
	{
		super( 0, contractId, userId );
		this.cards = cards;
	}

	public List<ContractCard> getCards()
	{
		return cards;
	}
}
