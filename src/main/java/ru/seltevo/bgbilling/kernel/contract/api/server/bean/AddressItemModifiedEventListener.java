package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.oss.kernel.directories.address.common.event.AddressItemModifiedEvent;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

/**
 * Слушатель изменения элемента адресного справочника (город, район, квартал, улица, дом):
 * передаёт изменение DAO сущностей с адресными параметрами, которое даёт
 * {@link #newDao(ServerContext)} ({@link AbstractEntityAttrDao#onAddressUpdate}). Регистрируется в
 * {@link EventProcessor} при создании.
 */
public abstract class AddressItemModifiedEventListener
	implements EventListener<AddressItemModifiedEvent>
{
	public AddressItemModifiedEventListener()
	{
		// The listener registers in the constructor, so every instance created receives address
		// events from then on.
		EventProcessor.getInstance().addListener( this, AddressItemModifiedEvent.class );
	}

	/**
	 * DAO сущностей с адресными параметрами на соединении контекста.
	 */
	protected abstract AbstractEntityAttrDao<?> newDao( ServerContext context );

	@Override
	public void notify( AddressItemModifiedEvent e, EventListenerContext ctx )
		throws Exception
	{
		ServerContext context = ServerContext.get();
		// A new DAO is made for each event and closed by try-with-resources, even when
		// onAddressUpdate throws.
		try( AbstractEntityAttrDao<?> dao = newDao( context ) )
		{
			dao.onAddressUpdate( context, e.getItemClass(), e.getItemId() );
		}
	}
}
