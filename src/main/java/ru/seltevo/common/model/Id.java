package ru.seltevo.common.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Элемент с целочисленным кодом.
 */
public class Id
{
	/**
	 * Defaults to 0 until setId is called.
	 */
	private int id;

	public Id()
	{
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public Id setId( int id )
	{
		this.id = id;
		return this;
	}

	/**
	 * Элементы списка по их кодам, в порядке списка.
	 */
	public static <T extends Id> Map<Integer, T> newMap( List<T> list )
	{
		Map<Integer, T> result = new LinkedHashMap<>();
		for( T item : list )
		{
			// A later item with the same id replaces the earlier one but keeps the first one's
			// position.
			result.put( item.getId(), item );
		}
		return result;
	}
}
