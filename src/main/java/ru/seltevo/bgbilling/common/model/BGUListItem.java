package ru.seltevo.bgbilling.common.model;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Элемент списка: код, название, отметка и атрибуты по именам.
 */
public class BGUListItem
	extends IdTitle
{
	/**
	 * A null value is stored as given, so getAttribute returns null both for a null value and for
	 * a missing name.
	 */
	private final Map<String, Object> attributes = new HashMap<>();
	private boolean selected;

	public BGUListItem( int id, String title )
	{
		super( id, title );
	}

	/**
	 * Элемент с кодом из строки id (не число - код 0).
	 */
	public BGUListItem( String id, String title )
	{
		this( Utils.parseInt( id, 0 ), title );
	}

	public Object getAttribute( String name )
	{
		return attributes.get( name );
	}

	public BGUListItem setAttribute( String name, Object value )
	{
		attributes.put( name, value );
		return this;
	}

	/**
	 * Элемент отмечен.
	 */
	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public BGUListItem setSelected( boolean selected )
	{
		this.selected = selected;
		return this;
	}
}
