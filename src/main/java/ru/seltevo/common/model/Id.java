package ru.seltevo.common.model;

/**
 * Элемент с целочисленным кодом.
 */
public class Id
{
	private int id;

	public Id()
	{
	}

	public int getId()
	{
		return id;
	}

	public Id setId( int id )
	{
		this.id = id;
		return this;
	}
}
