package ru.seltevo.bgbilling.kernel.script.common;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Скрипт (функция) с кодом id изменён или удалён.
 */
public class ScriptFunctionModifiedEvent
	extends Event
{
	private final int id;

	/**
	 * The three constructor arguments are fixed for every instance; only id varies.
	 */
	public ScriptFunctionModifiedEvent( int id )
	{
		super( 0, -1, 0 );
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
