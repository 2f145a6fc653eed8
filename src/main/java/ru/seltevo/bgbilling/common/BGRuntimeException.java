/*
 * Unchecked billing error for code paths that declare no checked exceptions; it carries a message,
 * a cause or both.
 */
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

	public BGRuntimeException( Throwable cause )
	{
		super( cause );
	}

	public BGRuntimeException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
