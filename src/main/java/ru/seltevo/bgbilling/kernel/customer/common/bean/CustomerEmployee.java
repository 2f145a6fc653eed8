/*
 * Mutable employee of a customer, with key, full name and post, that converts to and from one JSON
 * object of the customer's employee array. The fluent setters return this, so fromJSON builds an
 * instance in one chain, and toJSON writes the same three keys back.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

import org.json.JSONObject;

/**
 * Сотрудник контрагента; в данных контрагента - элемент массива /customer/employee.
 */
public class CustomerEmployee
{
	/** Ключ сотрудника в массиве. */
	private String uuid;
	/** ФИО. */
	private String fio;
	/** Должность. */
	private String post;

	public String getUuid()
	{
		return uuid;
	}

	public CustomerEmployee setUuid( String uuid )
	{
		this.uuid = uuid;
		return this;
	}

	public String getFio()
	{
		return fio;
	}

	public CustomerEmployee setFio( String fio )
	{
		this.fio = fio;
		return this;
	}

	public String getPost()
	{
		return post;
	}

	public CustomerEmployee setPost( String post )
	{
		this.post = post;
		return this;
	}

	/**
	 * Absent keys are read by optString as empty strings, not null.
	 */
	public static CustomerEmployee fromJSON( JSONObject json )
	{
		return new CustomerEmployee()
			.setUuid( json.optString( "uuid" ) )
			.setFio( json.optString( "fio" ) )
			.setPost( json.optString( "post" ) );
	}

	public JSONObject toJSON()
	{
		return new JSONObject()
			.put( "uuid", uuid )
			.put( "fio", fio )
			.put( "post", post );
	}
}
