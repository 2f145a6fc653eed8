package ru.seltevo.bgbilling.server.util;

import java.security.SecureRandom;

import ru.seltevo.common.ParameterMap;

/**
 * Правила паролей из параметров сервера и генерация пароля по ним: "password.length.min"
 * (по умолчанию 6) и "password.length.max" (по умолчанию 10) - допустимая длина,
 * "password.chars" - допустимые символы (по умолчанию латинские буквы и цифры).
 */
public class PswdGen
{
	private static final String DEFAULT_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final SecureRandom random = new SecureRandom();

	public static int getPasswordLengthMin( ParameterMap setup )
	{
		return setup.getInt( "password.length.min", 6 );
	}

	public static int getPasswordLengthMax( ParameterMap setup )
	{
		return setup.getInt( "password.length.max", 10 );
	}

	public static String getPasswordChars( ParameterMap setup )
	{
		return setup.get( "password.chars", DEFAULT_CHARS );
	}

	/**
	 * Случайный пароль из допустимых символов, длиной от минимальной до максимальной.
	 */
	public static String generatePassword( ParameterMap setup )
	{
		int min = getPasswordLengthMin( setup );
		// A max below min is raised to min. Example: min 6 and max 10 give nextInt(5), so lengths
		// 6 to 10.
		int max = Math.max( getPasswordLengthMax( setup ), min );
		String chars = getPasswordChars( setup );
		return generatePassword( min + random.nextInt( max - min + 1 ), chars );
	}

	/**
	 * Случайная строка длины length из символов chars.
	 */
	public static String generatePassword( int length, String chars )
	{
		StringBuilder result = new StringBuilder( length );
		for( int i = 0; i < length; i++ )
		{
			// Empty chars makes nextInt throw IllegalArgumentException.
			result.append( chars.charAt( random.nextInt( chars.length() ) ) );
		}
		return result.toString();
	}

	/**
	 * true, если все символы пароля есть среди допустимых chars.
	 */
	public static boolean checkChars( String pswd, String chars )
	{
		// An empty password passes.
		for( int i = 0; i < pswd.length(); i++ )
		{
			if( chars.indexOf( pswd.charAt( i ) ) < 0 )
			{
				return false;
			}
		}
		return true;
	}
}
