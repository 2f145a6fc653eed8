package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Событие подключения модуля к договору или отключения от него; код модуля - модуль события.
 */
public class ContractModifiedModuleEvent
	extends Event
{
	/**
	 * Вид изменения: модуль подключён или отключён.
	 */
	public enum ModifiedModuleType
	{
		ADDED,
		REMOVED
	}

	/**
	 * Fixed at construction; never null unless null is passed.
	 */
	private final ModifiedModuleType modifiedModuleType;

	public ContractModifiedModuleEvent( int moduleId, int contractId, int userId, ModifiedModuleType modifiedModuleType )
	{
		// The module added or removed is also the module of the event.
		super( moduleId, contractId, userId );
		this.modifiedModuleType = modifiedModuleType;
	}

	public ModifiedModuleType getModifiedModuleType()
	{
		return modifiedModuleType;
	}
}
