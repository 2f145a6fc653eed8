package ru.seltevo.bgbilling.common;

/**
 * Ошибка, сообщение которой предназначено пользователю (например, запрет операции).
 */
public class BGMessageException
	extends BGException
{
	/** Код сообщения для клиента, например "passwordReset.email.notValid"; может быть null. */
	private String code;

	public BGMessageException( String message )
	{
		super( message );
	}

	public BGMessageException( String message, String code )
	{
		super( message );
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
