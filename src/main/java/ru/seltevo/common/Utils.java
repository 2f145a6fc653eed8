package ru.seltevo.common;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

/**
 * Общие утилиты.
 */
public class Utils
{
	/**
	 * Shared by randomUUIDv7.
	 */
	private static final SecureRandom random = new SecureRandom();

	public static boolean isEmptyString( String str )
	{
		return str == null || str.isEmpty();
	}

	public static boolean isBlankString( String str )
	{
		return str == null || str.isBlank();
	}

	public static boolean notEmptyString( String str )
	{
		return !isEmptyString( str );
	}

	public static boolean notBlankString( String str )
	{
		return !isBlankString( str );
	}

	public static boolean isEmptyCollection( Collection<?> collection )
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean notEmptyCollection( Collection<?> collection )
	{
		return !isEmptyCollection( collection );
	}

	/**
	 * Строка или "", если она null.
	 */
	public static String maskNull( String str )
	{
		return str != null ? str : "";
	}

	/**
	 * Строка или def, если она null.
	 */
	public static String maskNull( String str, String def )
	{
		return str != null ? str : def;
	}

	/**
	 * Число или 0, если оно null.
	 */
	public static BigDecimal maskNull( BigDecimal value )
	{
		return value != null ? value : BigDecimal.ZERO;
	}

	/**
	 * Список или пустой список, если он null.
	 */
	public static <T> List<T> maskNull( List<T> list )
	{
		// A new list is returned on each call and is not stored back, so additions to it affect
		// nothing else.
		return list != null ? list : new ArrayList<>();
	}

	/**
	 * Строка или def, если она пустая или из пробелов.
	 */
	public static String maskBlank( String str, String def )
	{
		return isBlankString( str ) ? def : str;
	}

	/**
	 * Целое из строки; пустая или нечисловая строка даёт 0.
	 */
	public static int parseInt( String str )
	{
		return parseInt( str, 0 );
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
			// trim lets " 42 " parse. A value outside the int range also gives def.
			return Integer.parseInt( str.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	/**
	 * Целое из строки; пустая или нечисловая строка даёт 0.
	 */
	public static long parseLong( String str )
	{
		return parseLong( str, 0 );
	}

	/**
	 * Целое из строки; пустая или нечисловая строка даёт def.
	 */
	public static long parseLong( String str, long def )
	{
		if( isBlankString( str ) )
		{
			return def;
		}
		try
		{
			return Long.parseLong( str.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	/**
	 * Число из строки; пустая или нечисловая строка даёт def.
	 */
	public static BigDecimal parseBigDecimal( String str, BigDecimal def )
	{
		try
		{
			// Exponent forms such as "1E+3" are accepted, and the scale of the input is kept.
			return isBlankString( str ) ? def : new BigDecimal( str.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	/**
	 * Дробное из строки; пустая или нечисловая строка даёт def.
	 */
	public static double parseDouble( String str, double def )
	{
		try
		{
			// Double.parseDouble also accepts "NaN", "Infinity" and a trailing "d" or "f".
			return isBlankString( str ) ? def : Double.parseDouble( str.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	/**
	 * Логическое из строки: "true" (в любом регистре) или "1" - true, иначе и для null - false.
	 */
	public static boolean parseBoolean( String str )
	{
		// Only these two forms are true, so "yes" or "2" give false.
		return str != null && ( "true".equalsIgnoreCase( str.trim() ) || "1".equals( str.trim() ) );
	}

	/**
	 * Период из дат dd.MM.yyyy date1 и date2; граница, которая не разобрана, берётся из def.
	 */
	public static Period parsePeriod( String date1, String date2, Period def )
	{
		Date dateFrom = TimeUtils.parseDate( date1, "dd.MM.yyyy" );
		Date dateTo = TimeUtils.parseDate( date2, "dd.MM.yyyy" );
		// def is read only for a bound that fails to parse, so it may be null when both dates
		// parse.
		return new Period( dateFrom != null ? dateFrom : def.getDateFrom(), dateTo != null ? dateTo : def.getDateTo() );
	}

	/**
	 * Путь с разделителем в конце; null остаётся null.
	 */
	public static String checkPath( String path )
	{
		// Both "/" and the platform separator count as an ending. On Windows a path ending in "/"
		// is therefore kept as it is.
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
		return getDigest( str, charset, "MD5" );
	}

	/**
	 * Хеш строки в кодировке charset по алгоритму algorithm ("MD5", "SHA-256"), шестнадцатеричными
	 * цифрами в нижнем регистре.
	 */
	public static String getDigest( String str, String charset, String algorithm )
	{
		// A null str or an unknown charset name throws.
		return bytesToHexString( getDigestBytes( str.getBytes( Charset.forName( charset ) ), algorithm ) );
	}

	/**
	 * Хеш данных по алгоритму algorithm.
	 */
	public static byte[] getDigestBytes( byte[] data, String algorithm )
	{
		try
		{
			return MessageDigest.getInstance( algorithm ).digest( data );
		}
		catch( NoSuchAlgorithmException e )
		{
			// An unknown algorithm name becomes an unchecked exception.
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Байты шестнадцатеричными цифрами в нижнем регистре.
	 */
	public static String bytesToHexString( byte[] bytes )
	{
		return HexFormat.of().formatHex( bytes );
	}

	/**
	 * Элементы через запятую, например "1,2,3" (для условия IN запроса).
	 */
	public static String toString( Collection<?> collection )
	{
		return toString( collection, "," );
	}

	/**
	 * Элементы через разделитель delimiter.
	 */
	public static String toString( Collection<?> collection, String delimiter )
	{
		// Null elements print as "null", and an empty collection gives "".
		return collection.stream().map( String::valueOf ).collect( Collectors.joining( delimiter ) );
	}

	/**
	 * Элементы строки через запятую без пробелов по краям, например "a, b" - [a, b]; пустые
	 * элементы пропускаются, null даёт пустой список.
	 */
	public static List<String> toList( String str )
	{
		return toList( str, "," );
	}

	/**
	 * Элементы строки через разделитель delimiter, как {@link #toList(String)}.
	 */
	public static List<String> toList( String str, String delimiter )
	{
		List<String> result = new ArrayList<>();
		if( str != null )
		{
			// Pattern.quote makes the delimiter literal, unlike the Preferences text constructor,
			// where it is a regex.
			for( String item : str.split( Pattern.quote( delimiter ) ) )
			{
				if( !item.isBlank() )
				{
					result.add( item.trim() );
				}
			}
		}
		return result;
	}

	/**
	 * Целые из строки через запятую, например "1, 2,3"; пустые элементы пропускаются, null даёт
	 * пустой список.
	 */
	public static List<Integer> toIntegerList( String str )
	{
		List<Integer> result = new ArrayList<>();
		for( String item : toList( str ) )
		{
			// A non-numeric item throws NumberFormatException here, unlike parseInt.
			result.add( Integer.parseInt( item ) );
		}
		return result;
	}

	/**
	 * Маска значений values: значение v задаёт бит v - base; пустой список - 0 (любое значение).
	 * Например, ["1", "3"] с base 1 - 0b101.
	 */
	public static long packValues( List<String> values, int base )
	{
		long result = 0;
		for( String value : values )
		{
			// Java takes the shift distance modulo 64, so value - base of 64 sets bit 0 again and
			// -1 sets bit 63. Keep values within base..base+63.
			result |= 1L << (Integer.parseInt( value.trim() ) - base);
		}
		return result;
	}

	/**
	 * Значения маски {@link #packValues(List, int)} через запятую по возрастанию; 0 - пустая строка.
	 */
	public static String unpackValues( long mask, int base )
	{
		List<String> result = new ArrayList<>();
		// All 64 bits are checked, including sign bit 63.
		for( int bit = 0; bit < Long.SIZE; bit++ )
		{
			if( (mask & (1L << bit)) != 0 )
			{
				result.add( String.valueOf( bit + base ) );
			}
		}
		return String.join( ",", result );
	}

	/**
	 * Целые из строки через запятую массивом, как {@link #toIntegerList(String)}.
	 */
	public static int[] toIntArray( String str )
	{
		return toIntegerList( str ).stream().mapToInt( Integer::intValue ).toArray();
	}

	/**
	 * Целые из строки через запятую без повторов, в порядке первого появления.
	 */
	public static Set<Integer> toIntegerSet( String str )
	{
		return new LinkedHashSet<>( toIntegerList( str ) );
	}

	/**
	 * Коды элементов в их порядке.
	 */
	public static List<Integer> toIdList( Collection<? extends Id> items )
	{
		List<Integer> result = new ArrayList<>();
		for( Id item : items )
		{
			result.add( item.getId() );
		}
		return result;
	}

	/**
	 * Битовая маска из номеров битов через запятую (0-63), например "0,2" даёт 5.
	 */
	public static long enumToMask( String str )
	{
		return packValues( toList( str ), 0 );
	}

	/**
	 * Номера установленных битов маски через запятую по возрастанию, например 5 даёт "0,2".
	 */
	public static String maskToEnum( long mask )
	{
		return unpackValues( mask, 0 );
	}

	/**
	 * Сумма с двумя знаками после точки (округление половины вверх), например "12.50"; null - как 0.
	 */
	public static String formatBigDecimalSumm( BigDecimal value )
	{
		// HALF_UP rounds halves away from zero: 2.345 gives "2.35" and -2.345 gives "-2.35".
		return maskNull( value ).setScale( 2, RoundingMode.HALF_UP ).toPlainString();
	}

	/**
	 * Экземпляр класса className (конструктор без параметров) типа type или null, если класса нет,
	 * он другого типа или его не удалось создать.
	 */
	public static <T> T newInstance( String className, Class<T> type )
	{
		try
		{
			// Class.forName runs the class's static initializers before the type check.
			Class<?> clazz = Class.forName( className );
			// getDeclaredConstructor also finds non-public constructors, but an inaccessible one
			// fails in newInstance and the method returns null.
			return type.isAssignableFrom( clazz ) ? type.cast( clazz.getDeclaredConstructor().newInstance() ) : null;
		}
		catch( ReflectiveOperationException | LinkageError e )
		{
			return null;
		}
	}

	/**
	 * UUID версии 7 (RFC 9562): 48 бит - время в миллисекундах, остальное - случайные биты.
	 */
	public static UUID randomUUIDv7()
	{
		// The millisecond time fills the top 48 bits, version 7 sits in bits 12-15, and 12 random
		// bits fill the rest. Millisecond values above 2^48 would lose their top bits.
		long most = ( System.currentTimeMillis() << 16 ) | 0x7000L | ( random.nextInt() & 0x0FFFL );
		// The top two bits are set to 10 for the variant, and the other 62 bits are random.
		long least = ( random.nextLong() & 0x3FFFFFFFFFFFFFFFL ) | 0x8000000000000000L;
		return new UUID( most, least );
	}

	/**
	 * Операционная система и Java сервера, например "Linux 6.1.0 (amd64), Java 17.0.2"; full - с
	 * виртуальной машиной и её поставщиком.
	 */
	public static String getOsJavaVersion( boolean full )
	{
		String result = System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) + " (" + System.getProperty( "os.arch" ) + "), Java "
						+ System.getProperty( "java.version" );
		if( full )
		{
			result += ", " + System.getProperty( "java.vm.name" ) + " " + System.getProperty( "java.vm.version" ) + ", " + System.getProperty( "java.vendor" );
		}
		return result;
	}

	/**
	 * Память виртуальной машины: занято, выделено и предел, в мегабайтах.
	 */
	public static String memoryStatusShort()
	{
		Runtime runtime = Runtime.getRuntime();
		// Used memory is total minus free. Each value is truncated down to whole megabytes of
		// 1048576 bytes.
		long mb = 1024 * 1024;
		return String.format( "%d/%d/%d MB", ( runtime.totalMemory() - runtime.freeMemory() ) / mb, runtime.totalMemory() / mb, runtime.maxMemory() / mb );
	}

	/**
	 * Проверка Java сервера: версия ниже 17, на которую собран сервер, - {@link BGException} с
	 * предупреждением.
	 */
	public static void checkJava()
		throws BGException
	{
		// feature() is the major version, e.g. 17 for 17.0.2.
		if( Runtime.version().feature() < 17 )
		{
			throw new BGException( "Нужна Java 17 или новее, используется " + System.getProperty( "java.version" ) );
		}
	}
}
