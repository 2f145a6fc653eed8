package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Библиотека скриптов (таблица script_library): код BeanShell, который скрипт подключает по имени
 * командой includeBGBS("bgbs://ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary/имя");
 * title - описание.
 */
public class ScriptLibrary
	extends IdTitle
{
	/**
	 * This is the name that includeBGBS resolves, so renaming a library breaks every script that
	 * includes it under the old name.
	 */
	private String name;
	private String script;

	@Override
	public ScriptLibrary setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ScriptLibrary setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public String getName()
	{
		return name;
	}

	public ScriptLibrary setName( String name )
	{
		this.name = name;
		return this;
	}

	public String getScript()
	{
		return script;
	}

	public ScriptLibrary setScript( String script )
	{
		this.script = script;
		return this;
	}

	/**
	 * Имя библиотеки (так она называется в ошибках выполнения).
	 */
	@Override
	public String toString()
	{
		// Returns null when no name has been set.
		return name;
	}
}
