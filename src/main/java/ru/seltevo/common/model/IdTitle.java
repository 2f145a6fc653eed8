package ru.seltevo.common.model;

/**
 * Элемент с кодом и названием.
 */
public class IdTitle
	extends Id
	implements ListItem
{
	private String title;

	public IdTitle()
	{
	}

	public IdTitle( int id, String title )
	{
		setId( id );
		this.title = title;
	}

	/**
	 * Overridden only to narrow the return type, so chains like setId(1).setTitle("x") compile.
	 */
	@Override
	public IdTitle setId( int id )
	{
		super.setId( id );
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

	/**
	 * Код и название этого элемента как {@link IdTitle}.
	 */
	public IdTitle toIdTitle()
	{
		return new IdTitle( getId(), title );
	}

	/**
	 * Название элемента (так элемент показывается в списках).
	 */
	@Override
	public String toString()
	{
		// Returns null when no title is set.
		return title;
	}
}
