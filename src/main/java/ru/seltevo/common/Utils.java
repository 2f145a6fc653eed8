package ru.seltevo.common;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Общие утилиты.
 */
public class Utils
{
	public static boolean isEmptyString( String str )
	{
		return str == null || str.isEmpty();
	}

	public static boolean isBlankString( String str )
	{
		return str == null || str.isBlank();
	}

	/**
	 * Целое из строки; пустая или нечисловая строка даёт def.
	 */
	public static int parseInt( String str, int def )
	{
		if( isBlankString( str ) )
		{
			return def;
		}
		try
		{
			return Integer.parseInt( str.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	/**
	 * Путь с разделителем в конце; null остаётся null.
	 */
	public static String checkPath( String path )
	{
		if( path == null || path.endsWith( "/" ) || path.endsWith( File.separator ) )
		{
			return path;
		}
		return path + File.separator;
	}

	/**
	 * MD5 строки в заданной кодировке, шестнадцатеричными цифрами в нижнем регистре.
	 */
	public static String getDigest( String str, String charset )
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			StringBuilder result = new StringBuilder();
			for( byte b : md.digest( str.getBytes( Charset.forName( charset ) ) ) )
			{
				result.append( String.format( "%02x", b ) );
			}
			return result.toString();
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
