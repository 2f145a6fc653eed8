/*
 * Checked billing error for a call argument that is not allowed; the no-argument form supplies a
 * fixed generic message.
 */
package ru.seltevo.bgbilling.common;

/**
 * Недопустимый аргумент вызова.
 */
public class BGIllegalArgumentException
	extends BGException
{
	public BGIllegalArgumentException()
	{
		super( "Недопустимый аргумент" );
	}

	public BGIllegalArgumentException( String message )
	{
		super( message );
	}
}
