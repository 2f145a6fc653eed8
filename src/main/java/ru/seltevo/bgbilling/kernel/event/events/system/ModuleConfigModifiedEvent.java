package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменены настроечные параметры модуля; для ядра moduleId равен 0.
 */
public class ModuleConfigModifiedEvent
	extends Event
{
	public ModuleConfigModifiedEvent( int moduleId, int userId )
	{
		// Contract -1: the change belongs to no contract.
		super( moduleId, -1, userId );
	}
}
