/*
 * Lazy, read-only directory on the client. The first directoryItems call asks DirectoryService for
 * the ids and titles of the class's items in the module and copies each into a new instance of the
 * element class. That list is then kept for every later call, and the inherited lookups by id or
 * title scan it. Both write methods always throw BGMessageException.
 */
package ru.seltevo.bgbilling.kernel.directory.api.client;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.common.model.IdTitle;

/**
 * Справочник сервера на клиенте (только чтение): элементы класса clazz модуля moduleId с их кодами
 * и названиями, прочитанные с сервера при первом обращении.
 */
public class ClientDirectory<T extends IdTitle>
	implements Directory<T>
{
	private final ClientContext context;
	private final Class<T> clazz;
	private final int moduleId;
	private List<T> items;

	public ClientDirectory( ClientContext context, Class<T> clazz, int moduleId )
	{
		this.context = context;
		this.clazz = clazz;
		this.moduleId = moduleId;
	}

	@Override
	public synchronized List<T> directoryItems()
		throws Exception
	{
		// The method is synchronized, so concurrent first calls load only once; the list is never
		// reloaded and the same instance is returned each time.
		if( items == null )
		{
			List<T> result = new ArrayList<>();
			for( IdTitle item : context.getPort( DirectoryService.class ).directoryItemList( clazz, moduleId ) )
			{
				// The element class needs a public no-argument constructor, or the reflective
				// exception propagates to the caller.
				T value = clazz.getConstructor().newInstance();
				value.setId( item.getId() );
				value.setTitle( item.getTitle() );
				result.add( value );
			}
			items = result;
		}
		return items;
	}

	@Override
	public T updateDirectoryItem( T item )
		throws Exception
	{
		throw new BGMessageException( "Справочник клиента не изменяется" );
	}

	@Override
	public int deleteDirectoryItem( int id )
		throws Exception
	{
		throw new BGMessageException( "Справочник клиента не изменяется" );
	}
}
