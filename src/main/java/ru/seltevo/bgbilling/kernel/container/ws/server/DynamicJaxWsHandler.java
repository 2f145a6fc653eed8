package ru.seltevo.bgbilling.kernel.container.ws.server;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WSWebServiceContext;
import com.sun.xml.ws.binding.BindingImpl;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionLogEntry;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGActionLogManager;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Веб-сервисы JAX-WS, создаваемые по первому запросу. Путь запроса даёт {@link ModuleKey},
 * наследник находит по нему класс реализации. Описание (GET) отдаётся без входа; вызов (POST)
 * выполняется от пользователя, вошедшего по HTTP Basic, в своём {@link ServerContext}: сервис
 * создаётся на вызов, изменения фиксируются при успехе и откатываются при исключении, которое
 * доходит до клиента как SOAP fault с его сообщением. Вызов записывается в лог действий
 * пользователей ({@link BGActionLogManager}).
 */
public abstract class DynamicJaxWsHandler
	extends BGLogger
{
	/**
	 * Class-wide logger for endpoint creation and login errors; per-call logging goes through
	 * getLogger().
	 */
	private static final Logger log = LogManager.getLogger();

	protected final ServletContext servletContext;

	/**
	 * Every adapter stored in adapters is created by this list, bound to the same servlet context.
	 */
	private final ServletAdapterList adapterList;

	/**
	 * Keyed by ModuleKey.toString(), so "/m/0/S" and "/m/S" share one adapter. A path with no
	 * service class stores nothing, because computeIfAbsent keeps no null, so it is looked up
	 * again on every request.
	 */
	private final Map<String, ServletAdapter> adapters = new ConcurrentHashMap<>();

	public DynamicJaxWsHandler( ServletContext servletContext )
		throws BGException
	{
		this.servletContext = servletContext;
		this.adapterList = new ServletAdapterList( servletContext );
	}

	/**
	 * Класс реализации сервиса или null, если такого сервиса нет.
	 */
	protected abstract Class<?> findEndpointClass( ModuleKey moduleKey );

	/**
	 * Путь сервиса от корня приложения, под которым он описан в WSDL.
	 */
	protected abstract String getUrlPatternName( ModuleKey moduleKey, Class<?> implementorClass );

	/**
	 * Параметр, включающий запись вызовов этих сервисов в журнал, или null, если записи нет.
	 */
	protected String getLoggingEnabledParam()
	{
		return null;
	}

	/**
	 * Обработка запроса; false, если по этому пути сервиса нет.
	 */
	public boolean handle( HttpServletRequest request, HttpServletResponse response )
		throws IOException
	{
		// A null path or a path of another shape gives no key, and the caller gets false to try
		// other handlers.
		ModuleKey moduleKey = ModuleKey.parse( request.getPathInfo() );
		ServletAdapter adapter = moduleKey == null ? null : getAdapter( moduleKey );
		if( adapter == null )
		{
			return false;
		}
		// Anything but POST, such as WSDL and schema requests, is served without login and without
		// a server context.
		if( !"POST".equals( request.getMethod() ) )
		{
			adapter.handle( servletContext, request, response );
			return true;
		}
		// Every POST needs valid Basic credentials. A failure answers 401 with a challenge, so
		// clients can resend with a login.
		int userId = authenticate( request );
		if( userId < 0 )
		{
			response.setHeader( "WWW-Authenticate", "Basic realm=\"billing\"" );
			response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
			return true;
		}
		String loggingParam = getLoggingEnabledParam();
		// Checked on every call; a missing parameter counts as false.
		if( loggingParam != null && Setup.getSetup().getBoolean( loggingParam, false ) )
		{
			getLogger().info( "Call {} by user {}", moduleKey, userId );
		}

		// The thread's previous context is put back in finally, so a pooled thread does not keep
		// this user's context after the request.
		ThreadContext parentContext = ThreadContext.get();
		// Carries the module instance id from the path (0 when the path has none) and the
		// authenticated user.
		ServerContext context = new ServerContext( Setup.getSetup(), moduleKey.moduleId, userId );
		try
		{
			ThreadContext.set( context );
			adapter.handle( servletContext, request, response );
		}
		finally
		{
			// Runs whether the call returned or threw.
			context.destroy();
			ThreadContext.set( parentContext );
		}
		return true;
	}

	private ServletAdapter getAdapter( ModuleKey moduleKey )
	{
		// ConcurrentHashMap runs this factory at most once per key, and other threads asking for
		// the same key wait. The factory must not touch adapters itself.
		return adapters.computeIfAbsent( moduleKey.toString(), key -> {
			Class<?> implementorClass = findEndpointClass( moduleKey );
			if( implementorClass == null )
			{
				return null;
			}
			log.info( "Create endpoint {} for {}", key, implementorClass.getName() );
			// No fixed service instance is given. ServiceInvoker creates one per call, and the
			// binding comes from the class's own annotations.
			WSEndpoint<?> endpoint = WSEndpoint.create( implementorClass, false, new ServiceInvoker( implementorClass, moduleKey.moduleId ),
														null, null, Container.NONE, BindingImpl.create( BindingID.parse( implementorClass ) ),
														null, null, null, true );
			// Named by the map key and published under the subclass's URL pattern.
			return adapterList.createAdapter( key, getUrlPatternName( moduleKey, implementorClass ), endpoint );
		} );
	}

	/**
	 * Код пользователя по заголовку HTTP Basic или -1, если логин или пароль неверны.
	 */
	public static int authenticate( HttpServletRequest request )
	{
		String header = request.getHeader( "Authorization" );
		// The prefix check is case-sensitive. What follows "Basic " is Base64 of "login:password".
		if( header == null || !header.startsWith( "Basic " ) )
		{
			return -1;
		}
		String credentials = new String( Base64.getDecoder().decode( header.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
		// Splits at the first colon, so the password may itself contain colons. With no colon the
		// result is -1.
		int index = credentials.indexOf( ':' );
		if( index < 0 )
		{
			return -1;
		}
		// A pooled connection, returned in finally on every path, including SQL errors.
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM user WHERE login=? AND pswd=?" ) )
		{
			ps.setString( 1, credentials.substring( 0, index ) );
			// The stored value is compared with the digest of the password, not with the password
			// text.
			ps.setString( 2, Utils.getDigest( credentials.substring( index + 1 ), "UTF-8" ) );
			try( ResultSet rs = ps.executeQuery() )
			{
				// No matching row means -1.
				return rs.next() ? rs.getInt( 1 ) : -1;
			}
		}
		catch( SQLException e )
		{
			// Database errors count as a failed login, so the client gets 401.
			log.error( e.getMessage(), e );
			return -1;
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Вызов метода сервиса в контексте текущего запроса.
	 */
	private static class ServiceInvoker
		extends Invoker
	{
		private final Class<?> implementorClass;
		private final int moduleId;

		ServiceInvoker( Class<?> implementorClass, int moduleId )
		{
			this.implementorClass = implementorClass;
			this.moduleId = moduleId;
		}

		/**
		 * Сервис создаётся на каждый вызов, готовить заранее нечего.
		 */
		@Override
		public void start( WSWebServiceContext webServiceContext, WSEndpoint endpoint )
		{
		}

		@Override
		public Object invoke( Packet packet, Method method, Object... args )
			throws InvocationTargetException, IllegalAccessException
		{
			// Relies on the ServerContext that handle() sets on this thread before passing a POST
			// to the adapter.
			ServerContext context = ServerContext.get();
			try
			{
				// Runs before the service method, through the context's connection.
				logAction( context, method, args );
				// A new service object is made for each call, tied to this context and module
				// instance. Exceptions thrown by the method itself already arrive wrapped in
				// InvocationTargetException.
				Object result = method.invoke( context.newService( implementorClass, moduleId ), args );
				// Reached only when the method returns normally; any exception skips the commit.
				context.commit();
				return result;
			}
			catch( BGException | SQLException e )
			{
				// Wrapped so the runtime handles context and logging errors the same way as errors
				// of the service method.
				throw new InvocationTargetException( e );
			}
		}

		/**
		 * Записывает вызов в лог действий пользователей, если его таблица есть; запись фиксируется
		 * вместе с вызовом.
		 */
		private void logAction( ServerContext context, Method method, Object[] args )
			throws SQLException
		{
			BGActionLogManager logManager = new BGActionLogManager( context.getConnection() );
			if( logManager.isConnectionActive() )
			{
				// A module id the cache does not know gives a null title, not an error.
				BGModule module = ModuleCache.getInstance().getModule( moduleId );
				logManager.update( new ActionLogEntry()
					.setAction( method.getDeclaringClass().getSimpleName() + "." + method.getName() )
					.setQuery( Arrays.deepToString( args ) )
					.setUserId( context.getUserId() )
					.setModuleId( moduleId )
					.setModuleTitle( module != null ? module.getTitle() : null )
					.setDatetime( new Date() ) );
			}
		}
	}
}
