package ru.seltevo.bgbilling.kernel.script.common.enums;

/**
 * Вид скрипта; код хранится в базе (script_backup.type).
 */
public enum ScriptType
{
	/** Скрипт (функция) таблицы script. */
	FUNCTION( 1 ),
	/** Глобальный скрипт. */
	GLOBAL( 2 ),
	/** Библиотека скриптов. */
	LIBRARY( 3 );

	/**
	 * The code is stored in script_backup.type, so existing values must not be renumbered or
	 * reused.
	 */
	private final int code;

	private ScriptType( int code )
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Вид по коду или null, если такого нет.
	 */
	public static ScriptType getScriptTypeByCodeId( int code )
	{
		// An unknown code gives null, and callers must handle it.
		for( ScriptType type : values() )
		{
			if( type.code == code )
			{
				return type;
			}
		}
		return null;
	}
}
