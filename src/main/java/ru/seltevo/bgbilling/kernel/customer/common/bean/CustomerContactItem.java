/*
 * Fluent holder for one contact's name and value; each setter returns the same instance so calls
 * can be chained.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

/**
 * Контакт контрагента: имя и значение.
 */
public class CustomerContactItem
{
	private String name;
	private String value;

	public CustomerContactItem setName( String name )
	{
		this.name = name;
		return this;
	}

	public CustomerContactItem setValue( String value )
	{
		this.value = value;
		return this;
	}
}
