/*
 * Read-only view of a legal entity's fields, parsed once from the customer data document. Each
 * field is looked up by JSON Pointer with optQuery, so an absent path gives null and its getter
 * then returns null. Every value is cast to String, so a field stored as a number or object fails
 * that cast with ClassCastException in the constructor.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

import org.json.JSONObject;

/**
 * Данные контрагента - юридического лица (null - поле не задано): наименование, ОГРН, ИНН, КПП,
 * руководитель (/customer/director: post - должность, fio - ФИО), юридический (/customer/address) и
 * почтовый (/customer/post_address) адреса.
 */
public class CustomerU
{
	/**
	 * Руководитель юридического лица.
	 */
	public static class Director
	{
		private final String post;
		private final String fio;

		public Director( String post, String fio )
		{
			this.post = post;
			this.fio = fio;
		}

		public String getPost()
		{
			return post;
		}

		public String getFio()
		{
			return fio;
		}
	}

	private final String name;
	private final String ogrn;
	private final String inn;
	private final String kpp;
	private final Director director;
	private final String address;
	private final String postAddress;

	/**
	 * Поля из документа данных контрагента.
	 */
	public CustomerU( JSONObject data )
	{
		this.name = (String)data.optQuery( Customer.Keys.NAME.key() );
		this.ogrn = (String)data.optQuery( Customer.Keys.OGRN.key() );
		this.inn = (String)data.optQuery( Customer.Keys.INN.key() );
		this.kpp = (String)data.optQuery( "/customer/kpp" );
		// A Director is always created, even when both paths are absent; getDirector then returns
		// a non-null holder whose post and fio are null.
		this.director = new Director( (String)data.optQuery( "/customer/director/post" ), (String)data.optQuery( "/customer/director/fio" ) );
		this.address = (String)data.optQuery( "/customer/address" );
		this.postAddress = (String)data.optQuery( "/customer/post_address" );
	}

	public String getName()
	{
		return name;
	}

	public String getOgrn()
	{
		return ogrn;
	}

	public String getInn()
	{
		return inn;
	}

	public String getKpp()
	{
		return kpp;
	}

	public Director getDirector()
	{
		return director;
	}

	public String getAddress()
	{
		return address;
	}

	public String getPostAddress()
	{
		return postAddress;
	}
}
