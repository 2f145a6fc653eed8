package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Связь события со скриптом (таблица event_script_link): событие eventKey ("модуль_код события"
 * типа события {@link EventType}) обрабатывает класс className и, если задан, скрипт
 * scriptId; выключенная связь не работает.
 */
public class EventScriptLink
	extends IdTitle
{
	private boolean enable;
	private int scriptId;
	private String eventKey;
	private String className;

	/**
	 * The IdTitle setters are overridden only to return EventScriptLink, so chained set calls keep
	 * the subtype.
	 */
	@Override
	public EventScriptLink setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public EventScriptLink setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public EventScriptLink setEnable( boolean enable )
	{
		this.enable = enable;
		return this;
	}

	public int getScriptId()
	{
		return scriptId;
	}

	/**
	 * Zero or less means the link runs only its class, with no BeanShell script.
	 */
	public EventScriptLink setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
		return this;
	}

	public String getEventKey()
	{
		return eventKey;
	}

	/**
	 * The format is "module_event class name". EventScriptManager splits it at the first
	 * underscore, so the module part cannot contain one.
	 */
	public EventScriptLink setEventKey( String eventKey )
	{
		this.eventKey = eventKey;
		return this;
	}

	public String getClassName()
	{
		return className;
	}

	public EventScriptLink setClassName( String className )
	{
		this.className = className;
		return this;
	}
}
