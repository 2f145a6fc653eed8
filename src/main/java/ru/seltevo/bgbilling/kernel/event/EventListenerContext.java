package ru.seltevo.bgbilling.kernel.event;

/**
 * Контекст, в котором слушатель получает событие: модуль события.
 */
public class EventListenerContext
{
	private final int moduleId;

	public EventListenerContext( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public int getModuleId()
	{
		return moduleId;
	}
}
