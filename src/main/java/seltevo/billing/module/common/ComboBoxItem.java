/*
 * Pairs an object with the text a combo box shows: toString gives the title and getObject gives
 * the object behind it.
 */
package seltevo.billing.module.common;

/**
 * Элемент выпадающего списка: объект и его название.
 */
public class ComboBoxItem
{
	private final Object object;
	private final String title;

	public ComboBoxItem( Object object, String title )
	{
		this.object = object;
		this.title = title;
	}

	public Object getObject()
	{
		return object;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
