/*
 * Mutable holder for one handler parameter: the setting key, a value type from Type, a display
 * title and the value kept as text whatever its type; the no-argument constructor leaves every
 * field null for filling through the setters.
 */
package ru.seltevo.common.model;

/**
 * Параметр обработчика: ключ настройки, его тип, название и значение.
 */
public class BGHandlerParameter
{
	/**
	 * Тип значения параметра.
	 */
	public enum Type
	{
		STRING, INT, DECIMAL
	}

	private String key;
	private Type type;
	private String title;
	private String value;

	public BGHandlerParameter()
	{
	}

	public BGHandlerParameter( String key, Type type, String title, String value )
	{
		this.key = key;
		this.type = type;
		this.title = title;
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

	public Type getType()
	{
		return type;
	}

	public void setType( Type type )
	{
		this.type = type;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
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
