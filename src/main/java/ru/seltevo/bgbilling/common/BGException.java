package ru.seltevo.bgbilling.common;

/**
 * Ошибка биллинга; через веб-сервис доходит до клиента как SOAP fault со своим сообщением.
 */
public class BGException
	extends Exception
{
	/** Код сообщения для клиента, например "passwordReset.email.notValid"; может быть null. */
	private String code;

	public BGException( String message )
	{
		super( message );
	}

	/**
	 * The code travels alongside the message. Every other constructor leaves it null, so callers
	 * must handle a null code.
	 */
	public BGException( String message, String code )
	{
		super( message );
		this.code = code;
	}

	public BGException( Throwable cause )
	{
		super( cause );
	}

	public BGException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public String getCode()
	{
		return code;
	}
}
