package ru.seltevo.bgbilling.kernel.event.events;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос дополнительных действий договора: слушатели добавляют в событие действия, которые
 * договору доступны.
 */
public abstract class AdditionalActionListEvent
	extends Event
{
	/**
	 * Listeners append here. Duplicate actions are kept.
	 */
	private final List<AdditionalContractAction> actionList = new ArrayList<>();

	protected AdditionalActionListEvent( int contractId, int userId )
	{
		super( 0, contractId, userId );
	}

	public List<AdditionalContractAction> getActionList()
	{
		return actionList;
	}

	public void addAction( AdditionalContractAction action )
	{
		actionList.add( action );
	}

	/**
	 * Есть ли среди действий действие с кодом actionId.
	 */
	public boolean actionAllowed( int actionId )
	{
		// Returns false for an empty list. Matching is by id only.
		return actionList.stream().anyMatch( action -> action.getId() == actionId );
	}
}
