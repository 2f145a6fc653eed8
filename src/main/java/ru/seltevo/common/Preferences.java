package ru.seltevo.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Параметры из бандла: имя "data.data" читается из файла data/data.properties (UTF-8) рабочего
 * каталога. Отсутствующий бандл даёт пустой набор.
 */
public class Preferences
	extends ParameterMap.DefaultParameterMap
{
	private static final Logger log = LogManager.getLogger();

	public Preferences( String bundleName )
	{
		// A missing or unreadable bundle gives an empty or partial set rather than an exception.
		this( load( bundleName ) );
	}

	public Preferences( Map<String, String> data )
	{
		super( data );
	}

	/**
	 * Пустой набор.
	 */
	public Preferences()
	{
		this( new HashMap<>() );
	}

	/**
	 * Параметры из текста: строки "ключ=значение", разделённые delimiter; строки без "="
	 * пропускаются.
	 */
	public Preferences( String text, String delimiter )
	{
		// Starts from an empty map, so a null text gives an empty set.
		this();
		if( text != null )
		{
			// The delimiter is a regular expression for String.split, so "|" or "." must be
			// escaped. Trailing empty pieces are dropped.
			for( String line : text.split( delimiter ) )
			{
				int index = line.indexOf( '=' );
				// index > 0 also skips lines starting with "=", which would give an empty key. A
				// later duplicate key overwrites the earlier one.
				if( index > 0 )
				{
					data.put( line.substring( 0, index ).trim(), line.substring( index + 1 ).trim() );
				}
			}
		}
	}

	/**
	 * Читает бандл в новую карту.
	 */
	public static Map<String, String> load( String bundleName )
	{
		Map<String, String> result = new HashMap<>();
		// Dots become path separators relative to the working directory, e.g. "data.data" gives
		// data/data.properties.
		Path path = Path.of( bundleName.replace( '.', '/' ) + ".properties" );
		if( !Files.isRegularFile( path ) )
		{
			log.debug( "Bundle not found: {}", path );
			return result;
		}
		Properties properties = new Properties();
		try( InputStream in = Files.newInputStream( path ) )
		{
			// Read through a UTF-8 Reader, because Properties.load(InputStream) would decode as
			// ISO-8859-1.
			properties.load( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
		}
		catch( IOException e )
		{
			// Entries read before the error stay in properties and are still returned.
			log.error( "Error read bundle " + path, e );
		}
		for( String key : properties.stringPropertyNames() )
		{
			result.put( key, properties.getProperty( key ) );
		}
		return result;
	}

	/**
	 * Задаёт параметру key значение value.
	 */
	public void set( String key, String value )
	{
		data.put( key, value );
	}

	/**
	 * Параметры, ключи которых начинаются с prefix; ключи остаются полными.
	 */
	public Map<String, String> filter( String prefix )
	{
		Map<String, String> result = new HashMap<>();
		for( Map.Entry<String, String> entry : data.entrySet() )
		{
			if( entry.getKey().startsWith( prefix ) )
			{
				result.put( entry.getKey(), entry.getValue() );
			}
		}
		return result;
	}

	/**
	 * Параметры, ключи которых начинаются с prefix, с ключами без prefix.
	 */
	public Map<String, String> sub( String prefix )
	{
		Map<String, String> result = new HashMap<>();
		for( String key : data.keySet() )
		{
			if( key.startsWith( prefix ) )
			{
				// Example: key "a.b" with prefix "a." becomes "b". A key equal to the prefix gives
				// an empty key.
				result.put( key.substring( prefix.length() ), get( key, null ) );
			}
		}
		return result;
	}

	/**
	 * Параметры строками "ключ=значение" через перевод строки - текст для
	 * {@link #Preferences(String, String)} с разделителем "\n".
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		// The sorted copy keeps the output order stable. A value containing a newline will not
		// survive a round trip through the text constructor.
		for( Map.Entry<String, String> entry : new TreeMap<>( data ).entrySet() )
		{
			result.append( entry.getKey() ).append( '=' ).append( entry.getValue() ).append( '\n' );
		}
		return result.toString();
	}
}
