package ru.seltevo.bgbilling.kernel.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.events.CrossComponentQueryEvent;

/**
 * Доставка событий сервера слушателям. Слушатель получает события своего класса и его
 * наследников, в потоке публикующего. При {@link #publish(Event)} ошибка слушателя записывается в
 * лог и не мешает остальным; {@link #request(Event)} - запрос к слушателям, которые дополняют
 * событие (например, текстом ошибки), и ошибка слушателя прерывает его.
 */
public class EventProcessor
{
	private static final Logger log = LogManager.getLogger();

	private static final EventProcessor instance = new EventProcessor();

	/**
	 * Copy-on-write: delivery iterates a snapshot, so listeners may add or remove registrations
	 * during a publish. Those changes take effect from the next event.
	 */
	private final List<Registration> listeners = new CopyOnWriteArrayList<>();

	/**
	 * owner is the listener as passed by the caller. For a filtered registration, listener is a
	 * wrapper around it.
	 */
	private record Registration( EventListener<?> listener, Class<? extends Event> eventClass, EventListener<?> owner ) {}

	public static EventProcessor getInstance()
	{
		return instance;
	}

	public <E extends Event> void addListener( EventListener<? super E> listener, Class<E> eventClass )
	{
		// Registering the same listener twice delivers each event to it twice.
		listeners.add( new Registration( listener, eventClass, listener ) );
	}

	/**
	 * Убирает слушателя со всех классов событий, на которые он добавлен.
	 */
	public void removeListener( EventListener<?> listener )
	{
		// Matches by identity on owner, so filtered registrations of the listener are removed too.
		listeners.removeIf( registration -> registration.owner() == listener );
	}

	/**
	 * Слушатель событий eventClass модуля moduleId, которые пропускает filter (null - все).
	 */
	public <E extends Event> void addListener( EventListener<E> listener, Class<E> eventClass, int moduleId, Predicate<E> filter )
	{
		// The wrapper drops other modules' events before the listener runs.
		listeners.add( new Registration( (EventListener<E>)( event, ctx ) -> {
			// With filter null, every event of the module passes.
			if( event.getModuleId() == moduleId && ( filter == null || filter.test( event ) ) )
			{
				listener.notify( event, ctx );
			}
		}, eventClass, listener ) );
	}

	public void publish( Event event )
	{
		for( Registration registration : listeners )
		{
			// isInstance also matches subclasses of the registered class.
			if( registration.eventClass().isInstance( event ) )
			{
				try
				{
					notify( registration, event );
				}
				catch( Exception e )
				{
					// Logged and skipped. The failed listener's changes are not committed, and the
					// rest still receive the event.
					log.error( "Error notify " + registration.listener() + " of " + event.getClass().getSimpleName(), e );
				}
			}
		}
	}

	/**
	 * Доставляет событие всем слушателям и возвращает его; исключение слушателя прерывает
	 * доставку и выбрасывается как {@link BGException}.
	 */
	public <E extends Event> E request( E event )
		throws BGException
	{
		for( Registration registration : listeners )
		{
			if( registration.eventClass().isInstance( event ) )
			{
				try
				{
					notify( registration, event );
				}
				catch( BGException e )
				{
					// Rethrown unchanged. Later listeners do not receive the event, and earlier
					// ones have already committed.
					throw e;
				}
				catch( Exception e )
				{
					throw new BGException( e );
				}
			}
		}
		// The same object is returned, now filled in by the listeners.
		return event;
	}

	/**
	 * Запрос queryName с параметрами params к компоненту componentName (null - к любому)
	 * экземпляра модуля moduleId ({@link CrossComponentQueryEvent}).
	 *
	 * @return ответы по именам ответивших компонентов
	 */
	public Map<String, Object> doCrossComponentQuery( String componentName, int moduleId, String queryName, Object... params )
		throws BGException
	{
		return request( new CrossComponentQueryEvent( componentName, moduleId, queryName, params ) ).getResult();
	}

	/**
	 * Публикация после фиксации изменений текущего {@link ServerContext}; вне контекста сервера -
	 * сразу.
	 */
	public void publishAfterCommit( Event event )
	{
		ServerContext context = ServerContext.get();
		if( context != null )
		{
			// Delivery waits until the current context commits.
			context.publishAfterCommit( event );
		}
		else
		{
			publish( event );
		}
	}

	/**
	 * Публикатор, который доставляет события пачками по poolSize (0 - только при закрытии).
	 */
	public <E extends Event> PoolEventPublisher<E> newPoolEventPublisher( Class<E> eventClass, int poolSize )
	{
		// Each publisher keeps its own pool. Events go through publish, so listener errors are
		// only logged.
		return new PoolEventPublisher<>( this, poolSize );
	}

	@SuppressWarnings( { "unchecked", "rawtypes" } )
	private void notify( Registration registration, Event event )
		throws Exception
	{
		// Each listener gets its own context, so one listener's rollback does not affect another.
		EventListenerContext context = new EventListenerContext( event.getModuleId() );
		try
		{
			((EventListener)registration.listener()).notify( event, context );
			// Committed only when notify returns normally. An exception skips the commit.
			context.commit();
		}
		finally
		{
			// Always destroyed, whether notify succeeded or failed.
			context.destroy();
		}
	}
}
