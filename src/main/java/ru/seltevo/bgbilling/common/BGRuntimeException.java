package ru.seltevo.bgbilling.common;

/**
 * Непроверяемая ошибка биллинга.
 */
public class BGRuntimeException
	extends RuntimeException
{
	public BGRuntimeException( String message )
	{
		super( message );
	}

	public BGRuntimeException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
