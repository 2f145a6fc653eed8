/*
 * Wraps a map in a bean with a no-argument constructor and a getter and setter, so a map can
 * travel as one web-service value.
 */
package ru.seltevo.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Обёртка карты для передачи через веб-сервис.
 */
public class MapHolder<K, V>
{
	private Map<K, V> map = new HashMap<>();

	public MapHolder()
	{
	}

	public MapHolder( Map<K, V> map )
	{
		// The given map is stored as is, not copied, so later changes by the caller show through.
		this.map = map;
	}

	public Map<K, V> getMap()
	{
		return map;
	}

	public void setMap( Map<K, V> map )
	{
		this.map = map;
	}
}
