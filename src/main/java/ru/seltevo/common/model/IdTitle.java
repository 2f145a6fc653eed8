package ru.seltevo.common.model;

/**
 * Элемент с кодом и названием.
 */
public class IdTitle
{
	private int id;
	private String title;

	public IdTitle()
	{
	}

	public IdTitle( int id, String title )
	{
		this.id = id;
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	public IdTitle setId( int id )
	{
		this.id = id;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public IdTitle setTitle( String title )
	{
		this.title = title;
		return this;
	}
}
