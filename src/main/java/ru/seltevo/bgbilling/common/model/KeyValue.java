package ru.seltevo.bgbilling.common.model;

/**
 * Пара строк ключ - значение.
 */
public class KeyValue
{
	private String key;
	private String value;

	public KeyValue()
	{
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
}
