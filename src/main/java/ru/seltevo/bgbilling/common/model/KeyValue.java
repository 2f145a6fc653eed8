package ru.seltevo.bgbilling.common.model;

/**
 * Пара строк ключ - значение.
 */
public class KeyValue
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
}
