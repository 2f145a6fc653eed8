package ru.seltevo.bgbilling.kernel.customer.common.bean;

import org.json.JSONObject;

/**
 * Данные контрагента - физического лица: фамилия, имя и отчество (null - не заданы).
 */
public class CustomerF
{
	private final String nameLast;
	private final String nameFirst;
	private final String nameMiddle;

	/**
	 * Поля из документа данных контрагента.
	 */
	public CustomerF( JSONObject data )
	{
		// optQuery gives null for a missing path. The cast throws ClassCastException if the value
		// there is not a string, such as a number.
		this.nameLast = (String)data.optQuery( Customer.Keys.LAST_NAME.key() );
		this.nameFirst = (String)data.optQuery( Customer.Keys.FIRST_NAME.key() );
		this.nameMiddle = (String)data.optQuery( Customer.Keys.MIDDLE_NAME.key() );
	}

	public String getNameLast()
	{
		return nameLast;
	}

	public String getNameFirst()
	{
		return nameFirst;
	}

	public String getNameMiddle()
	{
		return nameMiddle;
	}
}
