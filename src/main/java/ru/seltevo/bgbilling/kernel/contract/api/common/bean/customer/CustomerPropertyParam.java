/*
 * Joins a property definition with its value for one customer: key, type and title describe the
 * property, value holds what the customer has. All four are plain strings kept as given by chained
 * setters, and type is free text, so nothing here limits it to known kinds.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

/**
 * Свойство контрагента: ключ, тип и название из настройки customer.properties.*, значение из
 * данных контрагента (/customer/properties).
 */
public class CustomerPropertyParam
{
	private String key;
	private String type;
	private String title;
	private String value;

	public String getKey()
	{
		return key;
	}

	public CustomerPropertyParam setKey( String key )
	{
		this.key = key;
		return this;
	}

	public String getType()
	{
		return type;
	}

	public CustomerPropertyParam setType( String type )
	{
		this.type = type;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public CustomerPropertyParam setTitle( String title )
	{
		this.title = title;
		return this;
	}

	public String getValue()
	{
		return value;
	}

	public CustomerPropertyParam setValue( String value )
	{
		this.value = value;
		return this;
	}
}
