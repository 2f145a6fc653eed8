package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменены параметры договоров (их определения). Изменённый элемент и его прежнее состояние - null, если они не переданы.
 */
public class ContractParameterGroupAttrModifiedEvent
	extends Event
{
	private final ContractParameterGroupAttr item;
	private final ContractParameterGroupAttr oldItem;

	public ContractParameterGroupAttrModifiedEvent( int userId, ContractParameterGroupAttr item, ContractParameterGroupAttr oldItem )
	{
		// -1 stands where ContractPasswordChangedEvent passes a contract code, so this event names
		// no single contract. Either item may be null when not passed.
		super( 0, -1, userId );
		this.item = item;
		this.oldItem = oldItem;
	}

	public ContractParameterGroupAttr getItem()
	{
		return item;
	}

	public ContractParameterGroupAttr getOldItem()
	{
		return oldItem;
	}
}
