/*
 * Data bean for a global script link: id and title from IdTitle plus a class name, with every
 * setter returning this for chaining.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Глобальный скрипт (таблица global_script_link): название и класс.
 */
public class GlobalScriptLink
	extends IdTitle
{
	private String className;

	/**
	 * Overridden only to narrow the return type.
	 */
	@Override
	public GlobalScriptLink setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public GlobalScriptLink setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public String getClassName()
	{
		return className;
	}

	public GlobalScriptLink setClassName( String className )
	{
		this.className = className;
		return this;
	}
}
