package ru.seltevo.bgbilling.common.bean;

import java.io.IOException;

/**
 * Значение параметра запроса, которое пишется в поток только при отправке запроса
 * ({@link Request}): {@link #write(Object)} получает поток типа {@link #getType()} (Writer - текст).
 */
public abstract class Writable
{
	/**
	 * The type is only reported to callers. write receives out untyped and must cast it itself.
	 */
	private final Class<?> type;

	public Writable( Class<?> type )
	{
		this.type = type;
	}

	/**
	 * Тип потока, в который пишется значение.
	 */
	public Class<?> getType()
	{
		return type;
	}

	/**
	 * Пишет значение в поток out типа {@link #getType()}.
	 */
	public abstract void write( Object out )
		throws IOException;
}
