package ru.seltevo.bgbilling.kernel.container.managed;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.reflect.Constructor;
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
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Контекст одного вызова на сервере: пользователь, модуль и соединение из пула, взятое при первом
 * обращении. {@link #commit()} фиксирует изменения и затем публикует события, отложенные через
 * {@link #publishAfterCommit(Event)}; {@link #destroy()} откатывает незафиксированное, завершает
 * созданные сервисы и возвращает соединение в пул.
 */
public class ServerContext
	extends ThreadContext
{
	private static final Logger log = LogManager.getLogger();

	private final Setup setup;
	private final int moduleId;
	private final int userId;

	private Connection connection;
	private final List<Event> afterCommitEvents = new ArrayList<>();
	private final List<Object> services = new ArrayList<>();
	private final Map<String, Directory<?>> directories = new HashMap<>();

	public ServerContext( Setup setup, int moduleId, int userId )
	{
		this.setup = setup;
		this.moduleId = moduleId;
		this.userId = userId;
	}

	/**
	 * Контекст текущего потока, если это контекст сервера, иначе null.
	 */
	public static ServerContext get()
	{
		return ThreadContext.get() instanceof ServerContext context ? context : null;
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

	public Connection getConnection()
		throws BGException
	{
		if( connection == null )
		{
			connection = setup.getDBConnectionFromPool();
			if( connection == null )
			{
				throw new BGException( "Нет соединения с БД" );
			}
		}
		return connection;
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
		if( connection != null )
		{
			connection.commit();
		}
		List<Event> events = new ArrayList<>( afterCommitEvents );
		afterCommitEvents.clear();
		for( Event event : events )
		{
			EventProcessor.getInstance().publish( event );
		}
	}

	/**
	 * Создаёт сервис этого контекста и вызывает его метод {@link PostConstruct}.
	 */
	public <T> T newService( Class<T> clazz, int moduleId )
		throws BGException
	{
		try
		{
			T service = clazz.getConstructor().newInstance();
			if( service instanceof AbstractService abstractService )
			{
				abstractService.init( this, moduleId );
			}
			services.add( service );
			invokeAnnotated( service, PostConstruct.class );
			return service;
		}
		catch( BGException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}

	private static void invokeAnnotated( Object target, Class<? extends java.lang.annotation.Annotation> annotation )
		throws Exception
	{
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
						throw e.getCause() instanceof Exception cause ? cause : e;
					}
				}
			}
		}
	}

	/**
	 * Справочник элементов класса clazz на соединении контекста, один на контекст. Его DAO
	 * находится по имени: для X.common.bean[.y].FooBean - X.server.bean[.y].FooBeanDao или
	 * X.server.dao[.y].FooBeanDao, с конструктором (Connection, int moduleId) или (Connection).
	 * Запись в справочник публикует после фиксации {@link DirectoryModifiedEvent}.
	 */
	@SuppressWarnings( "unchecked" )
	public <T extends IdTitle> Directory<T> getDirectory( Class<T> clazz, int moduleId )
		throws BGException
	{
		String key = clazz.getName() + "#" + moduleId;
		Directory<T> directory = (Directory<T>)directories.get( key );
		if( directory == null )
		{
			Directory<T> dao = newDirectoryDao( clazz, moduleId );
			directory = (Directory<T>)Proxy.newProxyInstance( clazz.getClassLoader(), new Class<?>[] { Directory.class }, ( proxy, method, args ) -> {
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
					throw e.getCause();
				}
			} );
			directories.put( key, directory );
		}
		return directory;
	}

	@SuppressWarnings( "unchecked" )
	private <T extends IdTitle> Directory<T> newDirectoryDao( Class<T> clazz, int moduleId )
		throws BGException
	{
		String name = clazz.getName();
		int index = name.indexOf( ".common.bean." );
		if( index > 0 )
		{
			String prefix = name.substring( 0, index ) + ".server.";
			String rest = name.substring( index + ".common.bean.".length() ) + "Dao";
			for( String daoName : new String[] { prefix + "bean." + rest, prefix + "dao." + rest } )
			{
				try
				{
					Class<?> daoClass = Class.forName( daoName );
					try
					{
						Constructor<?> constructor = daoClass.getConstructor( Connection.class, int.class );
						return (Directory<T>)constructor.newInstance( getConnection(), moduleId );
					}
					catch( NoSuchMethodException e )
					{
						return (Directory<T>)daoClass.getConstructor( Connection.class ).newInstance( getConnection() );
					}
				}
				catch( ClassNotFoundException e )
				{
					// пробуем следующее имя
				}
				catch( ReflectiveOperationException e )
				{
					throw new BGException( e );
				}
			}
		}
		throw new BGException( "Справочник " + name + " не найден" );
	}

	/**
	 * Откатывает незафиксированные изменения, вызывает {@link PreDestroy} созданных сервисов и
	 * возвращает соединение в пул.
	 */
	public void destroy()
	{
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
		if( connection != null )
		{
			try
			{
				connection.rollback();
			}
			catch( SQLException e )
			{
				log.error( e.getMessage(), e );
			}
			ServerUtils.closeConnection( connection );
			connection = null;
		}
	}
}
