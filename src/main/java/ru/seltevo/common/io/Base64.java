package ru.seltevo.common.io;

/**
 * Декодирование Base64 (в том числе с переводами строк) через java.util.Base64.
 */
public class Base64
{
	public static byte[] decode( byte[] data )
	{
		// The MIME decoder ignores line separators and other characters outside the Base64
		// alphabet, which the basic decoder rejects.
		return java.util.Base64.getMimeDecoder().decode( data );
	}
}
