package ru.seltevo.bgbilling.common;

/**
 * Отказ в доступе: у пользователя нет права на операцию или данные.
 */
public class BGIllegalAccessException
	extends BGException
{
	/**
	 * The message passes unchanged to BGException, and the code stays null.
	 */
	public BGIllegalAccessException( String message )
	{
		super( message );
	}
}
