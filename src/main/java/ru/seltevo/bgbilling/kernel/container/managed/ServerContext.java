package ru.seltevo.bgbilling.kernel.container.managed;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.container.ws.server.ServiceJaxWsHandler;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Контекст одного вызова на сервере: пользователь, модуль и соединение из пула, взятое при первом
 * обращении. {@link #commit()} фиксирует изменения и затем публикует события, отложенные через
 * {@link #publishAfterCommit(Event)}; {@link #destroy()} откатывает незафиксированное, завершает
 * созданные сервисы и возвращает соединение в пул.
 */
public class ServerContext
	extends ThreadContext
	implements DefaultContext
{
	private static final Logger log = LogManager.getLogger();

	private final Setup setup;
	private final int moduleId;
	private final int userId;

	/**
	 * Stays null until the first getConnection, unless the context was built on a ConnectionSet.
	 */
	private Connection connection;
	private final List<Event> afterCommitEvents = new ArrayList<>();
	private final List<Object> services = new ArrayList<>();
	private final Map<String, Object> serviceMap = new HashMap<>();
	private final Map<String, Directory<?>> directories = new HashMap<>();

	public ServerContext( Setup setup, int moduleId, int userId )
	{
		this.setup = setup;
		this.moduleId = moduleId;
		this.userId = userId;
	}

	/**
	 * Контекст на соединениях connectionSet вместо соединения из пула.
	 */
	public ServerContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId )
	{
		this( setup, moduleId, userId );
		// destroy treats this connection like a pooled one: it rolls it back and closes it.
		this.connection = connectionSet.getConnection();
	}

	/**
	 * Контекст текущего потока, если это контекст сервера, иначе null.
	 */
	public static ServerContext get()
	{
		return ThreadContext.get() instanceof ServerContext context ? context : null;
	}

	/**
	 * Контекст текущего потока, если он класса clazz, иначе null.
	 */
	public static <T> T get( Class<T> clazz )
	{
		ThreadContext context = ThreadContext.get();
		return clazz.isInstance( context ) ? clazz.cast( context ) : null;
	}

	/**
	 * Делает context контекстом текущего потока.
	 *
	 * @return прежний контекст потока, его возвращает {@link #pop(ServerContext, ThreadContext)}
	 */
	public static ThreadContext push( ServerContext context )
	{
		// Callers keep parent and pass it to pop, so nested calls restore the outer context.
		ThreadContext parent = ThreadContext.get();
		ThreadContext.set( context );
		return parent;
	}

	/**
	 * Возвращает потоку контекст parent, бывший до {@link #push(ServerContext)} контекста context;
	 * context null (не помещался) пропускается.
	 */
	public static void pop( ServerContext context, ThreadContext parent )
	{
		// A null context means push was skipped, so the thread keeps its current context.
		if( context != null )
		{
			ThreadContext.set( parent );
		}
	}

	public Setup getSetup()
	{
		return setup;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public int getUserId()
	{
		return userId;
	}

	/**
	 * Соединение контекста; без соединения с БД - {@link IllegalStateException}.
	 */
	public Connection getConnection()
	{
		if( connection == null )
		{
			// Taken from the pool only on first use, so calls that never touch the database hold
			// no connection.
			connection = setup.getDBConnectionFromPool();
			if( connection == null )
			{
				throw new IllegalStateException( "Нет соединения с БД" );
			}
		}
		return connection;
	}

	/**
	 * Соединения контекста: соединение контекста.
	 */
	@Override
	public ConnectionSet getConnectionSet()
	{
		// Each call builds a new wrapper around the same connection.
		return new ConnectionSet( getConnection() );
	}

	/**
	 * Событие будет опубликовано после успешного {@link #commit()}.
	 */
	public void publishAfterCommit( Event event )
	{
		afterCommitEvents.add( event );
	}

	public void commit()
		throws SQLException
	{
		// With no connection there is nothing to commit, but queued events are still published.
		if( connection != null )
		{
			connection.commit();
		}
		// Copying and clearing before publishing means an event queued by a listener waits for the
		// next commit instead of changing the list during iteration. If connection.commit throws,
		// execution stops before this point and the queue is kept.
		List<Event> events = new ArrayList<>( afterCommitEvents );
		afterCommitEvents.clear();
		for( Event event : events )
		{
			EventProcessor.getInstance().publish( event );
		}
	}

	/**
	 * Сервис этого контекста: создаётся при первом обращении ({@link #newService(Class, int)}),
	 * дальше возвращается тот же.
	 */
	public <T> T getService( Class<T> clazz, int moduleId )
		throws BGException
	{
		// Same class for two modules gives two services, e.g. "a.FooService#1" and
		// "a.FooService#2".
		String key = clazz.getName() + "#" + moduleId;
		Object service = serviceMap.get( key );
		if( service == null )
		{
			service = newService( clazz, moduleId );
			// Stored only after newService returns, so the service is not in the map while its own
			// fields are being injected.
			serviceMap.put( key, service );
		}
		return clazz.cast( service );
	}

	/**
	 * Создаёт сервис этого контекста, записывает в его поля {@link Resource} сервисы этого контекста
	 * их типов ({@link #getService(Class, int)}) и вызывает его метод {@link PostConstruct}. Для
	 * интерфейса X.common.service.FooService создаётся его реализация
	 * X.server.service.FooServiceImpl.
	 */
	public <T> T newService( Class<T> clazz, int moduleId )
		throws BGException
	{
		try
		{
			T service = clazz.cast( getImplementationClass( clazz ).getConstructor().newInstance() );
			if( service instanceof AbstractService abstractService )
			{
				abstractService.init( this, moduleId );
			}
			// Registered before injection and PostConstruct, so destroy still calls its PreDestroy
			// if a later setup step fails.
			services.add( service );
			// Walks up the superclasses so inherited @Resource fields are filled too.
			for( Class<?> c = service.getClass(); c != Object.class; c = c.getSuperclass() )
			{
				for( Field field : c.getDeclaredFields() )
				{
					if( field.isAnnotationPresent( Resource.class ) )
					{
						field.setAccessible( true );
						// The field's declared type is the lookup key; an interface type resolves
						// to its implementation through getImplementationClass.
						field.set( service, getService( field.getType(), moduleId ) );
					}
				}
			}
			invokeAnnotated( service, PostConstruct.class );
			return service;
		}
		catch( BGException e )
		{
			// BGException passes through unchanged; every other exception is wrapped.
			throw e;
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}

	private static Class<?> getImplementationClass( Class<?> clazz )
		throws BGException
	{
		if( !clazz.isInterface() )
		{
			return clazz;
		}
		// For package a.b.common.service the module prefix is a.b; ServiceJaxWsHandler builds the
		// implementation class name from it.
		String suffix = ".common.service";
		String packageName = clazz.getPackageName();
		if( packageName.endsWith( suffix ) )
		{
			String module = packageName.substring( 0, packageName.length() - suffix.length() );
			try
			{
				return Class.forName( ServiceJaxWsHandler.getImplementationClassName( module, clazz.getSimpleName() ) );
			}
			catch( ClassNotFoundException e )
			{
				// ниже - ошибка
			}
		}
		// Reached both when the package lacks the suffix and when the implementation class is
		// missing.
		throw new BGException( "Не найдена реализация сервиса " + clazz.getName() );
	}

	private static void invokeAnnotated( Object target, Class<? extends java.lang.annotation.Annotation> annotation )
		throws Exception
	{
		// Scans from the class itself up through its superclasses, so subclass methods run before
		// inherited ones.
		for( Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass() )
		{
			for( Method method : c.getDeclaredMethods() )
			{
				if( method.isAnnotationPresent( annotation ) )
				{
					method.setAccessible( true );
					try
					{
						method.invoke( target );
					}
					catch( java.lang.reflect.InvocationTargetException e )
					{
						// Unwraps so callers see the method's own exception; an Error stays
						// wrapped in InvocationTargetException.
						throw e.getCause() instanceof Exception cause ? cause : e;
					}
				}
			}
		}
	}

	/**
	 * Справочник элементов класса clazz на соединении контекста, один на контекст (DAO находит
	 * {@link ServerDirectoryFactory#newDirectory(Class, Connection, int)}). Запись в справочник
	 * публикует после фиксации {@link DirectoryModifiedEvent}.
	 */
	@SuppressWarnings( "unchecked" )
	public <T extends IdTitle> Directory<T> getDirectory( Class<T> clazz, int moduleId )
		throws BGException
	{
		// Same key scheme as getService: one directory per class and module.
		String key = clazz.getName() + "#" + moduleId;
		Directory<T> directory = (Directory<T>)directories.get( key );
		if( directory == null )
		{
			directory = newDirectory( clazz, moduleId );
			directories.put( key, directory );
		}
		return directory;
	}

	/**
	 * Новый справочник элементов класса clazz на соединении контекста, как
	 * {@link #getDirectory(Class, int)}, но не запоминаемый в контексте.
	 */
	@SuppressWarnings( "unchecked" )
	public <T extends IdTitle> Directory<T> newDirectory( Class<T> clazz, int moduleId )
		throws BGException
	{
		Directory<T> dao = ServerDirectoryFactory.newDirectory( clazz, getConnection(), moduleId );
		// The proxy exposes only the Directory interface. Each call to an update* or delete*
		// method queues one event, whether or not any row changed.
		return (Directory<T>)Proxy.newProxyInstance( clazz.getClassLoader(), new Class<?>[] { Directory.class }, ( proxy, method, args ) -> {
			try
			{
				Object result = method.invoke( dao, args );
				if( method.getName().startsWith( "update" ) || method.getName().startsWith( "delete" ) )
				{
					publishAfterCommit( new DirectoryModifiedEvent( moduleId, clazz, userId ) );
				}
				return result;
			}
			catch( java.lang.reflect.InvocationTargetException e )
			{
				// Rethrows the DAO's own exception rather than the reflection wrapper.
				throw e.getCause();
			}
		} );
	}

	/**
	 * Откатывает незафиксированные изменения, вызывает {@link PreDestroy} созданных сервисов и
	 * возвращает соединение в пул.
	 */
	public void destroy()
	{
		// PreDestroy errors are only logged, so the remaining services and the connection are
		// still released.
		for( Object service : services )
		{
			try
			{
				invokeAnnotated( service, PreDestroy.class );
			}
			catch( Exception e )
			{
				log.error( "Error destroy " + service.getClass().getName(), e );
			}
		}
		services.clear();
		serviceMap.clear();
		if( connection != null )
		{
			try
			{
				// Discards everything not committed; a rollback failure is logged and the
				// connection is still closed.
				connection.rollback();
			}
			catch( SQLException e )
			{
				log.error( e.getMessage(), e );
			}
			ServerUtils.closeConnection( connection );
			// Cleared so a later getConnection takes a fresh connection from the pool.
			connection = null;
		}
	}
}
