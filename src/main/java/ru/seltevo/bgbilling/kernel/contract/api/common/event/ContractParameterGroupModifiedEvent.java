package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменены группы параметров договоров. Изменённый элемент и его прежнее состояние - null, если они не переданы.
 */
public class ContractParameterGroupModifiedEvent
	extends Event
{
	private final ContractParameterGroup item;
	private final ContractParameterGroup oldItem;

	public ContractParameterGroupModifiedEvent( int userId, ContractParameterGroup item, ContractParameterGroup oldItem )
	{
		// -1 stands where ContractPasswordChangedEvent passes a contract code, so this event names
		// no single contract. Both items may be null.
		super( 0, -1, userId );
		this.item = item;
		this.oldItem = oldItem;
	}

	public ContractParameterGroup getItem()
	{
		return item;
	}

	public ContractParameterGroup getOldItem()
	{
		return oldItem;
	}
}
