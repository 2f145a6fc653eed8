package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Справочник: список элементов, чтение и запись элемента.
 */
public interface Directory<T extends IdTitle>
{
	public List<T> directoryItems()
		throws Exception;

	/**
	 * Элемент с кодом id или null.
	 */
	public default T getDirectoryItem( int id )
		throws Exception
	{
		// A linear scan over directoryItems on every call. If ids repeat, the first match wins.
		for( T item : directoryItems() )
		{
			if( item.getId() == id )
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * Элемент с названием title или null.
	 */
	public default T getDirectoryItem( String title )
		throws Exception
	{
		for( T item : directoryItems() )
		{
			// A null title never matches, not even an item whose title is null.
			if( title != null && title.equals( item.getTitle() ) )
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * Сохраняет элемент, новый получает код.
	 * 
	 * @return сохранённый элемент
	 */
	public T updateDirectoryItem( T item )
		throws Exception;

	/**
	 * Удаляет элемент.
	 *
	 * @return число удалённых элементов
	 */
	public int deleteDirectoryItem( int id )
		throws Exception;
}
