package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Записи справочников адресов, параметры которых читаются вместе: таблица - код записи.
 */
public class ParameterIds
{
	private final Map<String, Integer> ids;

	public ParameterIds( Map<String, Integer> ids )
	{
		// The map is copied into a LinkedHashMap. Later changes to the argument do not show here,
		// and the argument's iteration order is kept.
		this.ids = new LinkedHashMap<>( ids );
	}

	public Map<String, Integer> getIds()
	{
		// This is the internal map itself, so changes made through it also change getCount.
		return ids;
	}

	public int getCount()
	{
		return ids.size();
	}
}
