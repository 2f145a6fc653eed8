package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

/**
 * Приведение регистра строк, пришедших из реестров организаций (например, прописными буквами).
 */
public class CustomerParameterProviderUtils
{
	/**
	 * Каждое слово - с прописной буквы, остальные буквы строчные: "ИВАНОВ ИВАН" - "Иванов Иван".
	 * Словом считается последовательность букв, так что "Г.МОСКВА" даёт "Г.Москва".
	 */
	public static String capitalizeEachWord( String value )
	{
		if( value == null )
		{
			return null;
		}
		StringBuilder result = new StringBuilder( value.length() );
		boolean wordStart = true;
		for( char c : value.toCharArray() )
		{
			result.append( wordStart ? Character.toUpperCase( c ) : Character.toLowerCase( c ) );
			// Any non-letter, digits included, starts a new word. So "2Й ЭТАЖ" becomes "2Й Этаж",
			// and "Д'АРТАНЬЯН" becomes "Д'Артаньян".
			wordStart = !Character.isLetter( c );
		}
		return result.toString();
	}

	/**
	 * Только первая буква строки прописная, остальные строчные: "ГЕНЕРАЛЬНЫЙ ДИРЕКТОР" -
	 * "Генеральный директор".
	 */
	public static String capitalizeFirstWordOnly( String value )
	{
		if( value == null || value.isEmpty() )
		{
			return value;
		}
		// toLowerCase() uses the default locale. The empty-string check above keeps charAt(0) from
		// failing.
		String lower = value.toLowerCase();
		return Character.toUpperCase( lower.charAt( 0 ) ) + lower.substring( 1 );
	}
}
