package ru.seltevo.bgbilling.common;

/**
 * Ошибка биллинга; через веб-сервис доходит до клиента как SOAP fault со своим сообщением.
 */
public class BGException
	extends Exception
{
	public BGException( String message )
	{
		super( message );
	}

	public BGException( Throwable cause )
	{
		super( cause );
	}

	public BGException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
