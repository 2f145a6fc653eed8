package ru.seltevo.bgbilling.common;

/**
 * Ошибка, сообщение которой предназначено пользователю (например, запрет операции).
 */
public class BGMessageException
	extends BGException
{
	public BGMessageException( String message )
	{
		super( message );
	}

	/**
	 * The code is optional; the single-argument constructor leaves it null.
	 */
	public BGMessageException( String message, String code )
	{
		super( message, code );
	}
}
