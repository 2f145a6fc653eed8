package ru.seltevo.bgbilling.common.model;

import java.util.Comparator;
import java.util.Objects;

/**
 * Пара строк ключ - значение; упорядочивается по ключу, затем по значению.
 */
public class KeyValue
	implements Comparable<KeyValue>
{
	/**
	 * Пункт "не выбрано" в начале списка выбора.
	 */
	public static final KeyValue NO_SELECT = new KeyValue( "0", "<не выбрано>" );

	private String key;
	private String value;

	public KeyValue()
	{
	}

	public KeyValue( String key, String value )
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	/**
	 * Значение (так элемент показывается в списках).
	 */
	@Override
	public String toString()
	{
		return value;
	}

	@Override
	public int compareTo( KeyValue other )
	{
		// Null keys sort first, then values are compared the same way. Keys compare as strings, so
		// "10" comes before "9", and ("1","b") precedes ("1","c").
		int result = Objects.compare( key, other.key, Comparator.nullsFirst( Comparator.naturalOrder() ) );
		return result != 0 ? result : Objects.compare( value, other.value, Comparator.nullsFirst( Comparator.naturalOrder() ) );
	}
}
