/*
 * Mutable description of one settings parameter that satisfies ParameterMapKey through plain
 * getters; each field stays null until its setter is called.
 */
package ru.seltevo.bgbilling.common.model;

import ru.seltevo.common.ParameterMapKey;

/**
 * Описание настроечного параметра класса: ключ, значение по умолчанию, заголовок и описание.
 */
public class ConfigParameter
	implements ParameterMapKey
{
	private String key;
	private String defaultValue;
	private String title;
	private String description;

	@Override
	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	/**
	 * Default value as text; null when none has been set, so callers must handle a missing
	 * default.
	 */
	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue( String defaultValue )
	{
		this.defaultValue = defaultValue;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}
}
