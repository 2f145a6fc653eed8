package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип события, к которому можно привязать скрипт (таблица script_event_type): модуль ("0" - ядро,
 * "p&lt;код&gt;" - плагин, иначе код модуля) и код события - число у старых событий, имя класса
 * события у новых.
 */
public class EventType
	extends IdTitle
{
	/**
	 * A string because plugin modules carry a "p" prefix, so a plain int cannot hold every value.
	 */
	private String moduleId;
	/**
	 * A string because it holds either an old numeric code or a class name.
	 */
	private String eventId;

	@Override
	public EventType setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public EventType setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public String getModuleId()
	{
		return moduleId;
	}

	public EventType setModuleId( String moduleId )
	{
		this.moduleId = moduleId;
		return this;
	}

	public String getEventId()
	{
		return eventId;
	}

	public EventType setEventId( String eventId )
	{
		this.eventId = eventId;
		return this;
	}
}
