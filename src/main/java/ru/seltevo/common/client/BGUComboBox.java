package ru.seltevo.common.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Выпадающий список элементов.
 */
public class BGUComboBox<T>
	extends JComboBox<T>
{
	/**
	 * Заменяет элементы списка на data; выбран первый.
	 */
	public void setData( List<T> data )
	{
		// The data is copied into a new model. DefaultComboBoxModel selects the first item; an
		// empty list leaves no selection.
		setModel( new DefaultComboBoxModel<>( new Vector<>( data ) ) );
	}

	/**
	 * Элементы списка.
	 */
	public List<T> getData()
	{
		List<T> result = new ArrayList<>();
		for( int i = 0; i < getItemCount(); i++ )
		{
			result.add( getItemAt( i ) );
		}
		return result;
	}
}
