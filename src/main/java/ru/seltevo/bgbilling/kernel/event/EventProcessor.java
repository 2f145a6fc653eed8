package ru.seltevo.bgbilling.kernel.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Доставка событий сервера слушателям. Слушатель получает события своего класса и его
 * наследников, в потоке публикующего; ошибка слушателя записывается в лог и не мешает остальным.
 */
public class EventProcessor
{
	private static final Logger log = LogManager.getLogger();

	private static final EventProcessor instance = new EventProcessor();

	private final List<Registration> listeners = new CopyOnWriteArrayList<>();

	private record Registration( EventListener<?> listener, Class<? extends Event> eventClass ) {}

	public static EventProcessor getInstance()
	{
		return instance;
	}

	public <E extends Event> void addListener( EventListener<E> listener, Class<E> eventClass )
	{
		listeners.add( new Registration( listener, eventClass ) );
	}

	@SuppressWarnings( { "unchecked", "rawtypes" } )
	public void publish( Event event )
	{
		EventListenerContext ctx = new EventListenerContext();
		for( Registration registration : listeners )
		{
			if( registration.eventClass().isInstance( event ) )
			{
				try
				{
					((EventListener)registration.listener()).notify( event, ctx );
				}
				catch( Exception e )
				{
					log.error( "Error notify " + registration.listener() + " of " + event.getClass().getSimpleName(), e );
				}
			}
		}
	}
}
