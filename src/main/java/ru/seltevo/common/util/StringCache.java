package ru.seltevo.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Кэш строк: равные строки, прошедшие через {@link #intern(String)}, заменяются одним экземпляром.
 */
public class StringCache
{
	/**
	 * Entries are never removed, so the cache grows with each distinct string.
	 */
	private final Map<String, String> strings;

	/**
	 * @param initialCapacity начальный размер кэша
	 */
	public StringCache( int initialCapacity )
	{
		strings = new ConcurrentHashMap<>( initialCapacity );
	}

	/**
	 * Экземпляр строки value из кэша (value, если такой строки в нём ещё не было); null - null.
	 */
	public String intern( String value )
	{
		if( value == null )
		{
			return null;
		}
		// putIfAbsent is atomic, so concurrent callers with equal strings all get the first stored
		// instance.
		String result = strings.putIfAbsent( value, value );
		return result != null ? result : value;
	}
}
