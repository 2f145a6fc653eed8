package ru.seltevo.common.client.list;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * Список элементов над {@link DefaultListModel}.
 */
public class BGUList<T>
	extends JList<T>
{
	public BGUList()
	{
		// getModel() casts to DefaultListModel, so replacing the model with another type makes
		// getModel() and setData() throw ClassCastException.
		super( new DefaultListModel<T>() );
	}

	@Override
	public DefaultListModel<T> getModel()
	{
		return (DefaultListModel<T>)super.getModel();
	}

	/**
	 * Заменяет элементы списка на data.
	 */
	public void setData( List<T> data )
	{
		DefaultListModel<T> model = getModel();
		// Listeners see a removal of all rows, then an insertion of the new ones.
		model.clear();
		model.addAll( data );
	}

	/**
	 * Элементы списка.
	 */
	public List<T> getData()
	{
		return Collections.list( getModel().elements() );
	}

	/**
	 * Выбранный элемент, если он есть.
	 */
	public Optional<T> optSelectedValue()
	{
		// The result is also empty when the selected element is itself null.
		return Optional.ofNullable( getSelectedValue() );
	}
}
