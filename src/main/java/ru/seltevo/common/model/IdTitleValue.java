package ru.seltevo.common.model;

/**
 * Элемент с кодом, названием и строковым значением (например, параметр договора и его значение).
 */
public class IdTitleValue
	extends IdTitle
{
	private String value;

	public IdTitleValue()
	{
	}

	public IdTitleValue( int id, String title, String value )
	{
		super( id, title );
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Unlike the other setters here, returns nothing, so it cannot be chained.
	 */
	public void setValue( String value )
	{
		this.value = value;
	}
}
