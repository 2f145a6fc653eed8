/*
 * Starts the billing HTTP server on Jetty. main loads Setup from the data directory, sets it
 * globally and blocks on the server returned by start. start registers every servlet under the
 * /bgbilling context. It then runs the one-time data converters and starts the module cache before
 * the server accepts requests, so converted data and modules are ready for the first call.
 * HandlerServlet tries its handlers in order and answers 404 when none of them serves the path.
 */
package seltevo.billing.server;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.eclipse.jetty.ee10.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee10.jsp.JettyJspServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceFactory;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.converters.AbstractBGConverter;
import ru.seltevo.bgbilling.kernel.base.converters.ConverterContractGroupsToLabels;
import ru.seltevo.bgbilling.kernel.container.ws.server.DynamicJaxWsHandler;
import ru.seltevo.bgbilling.kernel.container.ws.server.ServiceJaxWsHandler;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.api.CustomApiWsHandler;
import ru.seltevo.bgbilling.server.api.rest.CustomRestApiHandler;
import ru.seltevo.bgbilling.server.api.webapi.WebApiServlet;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Сервер биллинга: параметры из каталога data рабочего каталога, модули из {@link ModuleCache},
 * HTTP на адресе "http.host" (по умолчанию 127.0.0.1) и порту "http.port", приложение "/bgbilling":
 * веб-сервисы под "/executer/...", XML-действия клиента ({@link ActionServlet}) - "/executer",
 * веб-действия абонентов - "/webexecuter", веб-API - "/webapi", пользовательские WS и REST API -
 * под "/api/...".
 */
public class Server
{
	private static final Logger log = LogManager.getLogger();

	/**
	 * Set once, when the Server class is initialised.
	 */
	public static final Date START_TIME = new Date();

	public static void main( String[] args )
		throws Exception
	{
		// The global Setup must be in place before start, because ActionServlet reads
		// Setup.getSetup() on every request.
		Setup setup = new Setup( "data", "data" );
		Setup.setSetup( setup );
		// join keeps main waiting until the server stops, and the port defaults to 8080.
		start( setup, setup.getInt( "http.port", 8080 ) ).join();
	}

	/**
	 * Запускает HTTP-сервер; порт 0 - любой свободный.
	 */
	public static org.eclipse.jetty.server.Server start( Setup setup, int port )
		throws Exception
	{
		org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server();
		ServerConnector connector = new ServerConnector( server );
		// Binds to the loopback address unless http.host says otherwise, so by default only local
		// clients can connect.
		connector.setHost( setup.get( "http.host", "127.0.0.1" ) );
		connector.setPort( port );
		server.addConnector( connector );

		ServletContextHandler context = new ServletContextHandler( "/bgbilling" );
		// Web services take paths under /executer/, while the exact path /executer goes to
		// ActionServlet, because servlet mapping prefers an exact match over a path prefix.
		context.addServlet( new ServletHolder( new HandlerServlet( ServiceJaxWsHandler::new ) ), "/executer/*" );
		context.addServlet( new ServletHolder( new ActionServlet() ), "/executer" );
		// For the user APIs, the WS handler is tried first and the REST handler second.
		context.addServlet( new ServletHolder( new HandlerServlet( CustomApiWsHandler::new, CustomRestApiHandler::new ) ), "/api/*" );
		addWebActions( context );
		server.setHandler( context );
		runConverters( setup );
		// Modules start after the converters have run, so they see converted data.
		ModuleCache.getInstance().start( setup );
		server.start();
		// getLocalPort reports the port actually bound, which differs from the requested port when
		// 0 was asked for.
		log.info( "Server started on {}:{}", connector.getHost(), connector.getLocalPort() );
		return server;
	}

	/**
	 * Web-действия личного кабинета ("/webexecuter") с их страницами JSP из папки web ресурсов
	 * программы, сессии их пользователей и WEB API ("/webapi").
	 */
	private static void addWebActions( ServletContextHandler context )
		throws IOException
	{
		context.setSessionHandler( new SessionHandler() );
		// JSP pages and static files are served from the classpath folder "web".
		context.setBaseResource( ResourceFactory.of( context ).newClassLoaderResource( "web" ) );
		context.setClassLoader( Server.class.getClassLoader() );
		// JSP compilation needs a writable scratch directory, and a fresh temporary one is created
		// on each start.
		context.setTempDirectory( Files.createTempDirectory( "jsp" ).toFile() );
		// в страницах нет библиотек тегов: библиотеки программы не просматриваются
		StandardJarScanner jarScanner = new StandardJarScanner();
		jarScanner.setScanClassPath( false );
		// Jasper looks up the scanner under the JarScanner class name.
		context.setAttribute( JarScanner.class.getName(), jarScanner );
		// JettyJspServlet needs the Jasper initializer before it can compile pages.
		context.addServletContainerInitializer( new JettyJasperInitializer() );
		context.addServlet( new ServletHolder( "jsp", JettyJspServlet.class ), "*.jsp" );
		context.addServlet( new ServletHolder( new ru.seltevo.bgbilling.kernel.container.web.action.ActionServlet() ), "/webexecuter/*" );
		context.addServlet( new ServletHolder( new WebApiServlet() ), "/webapi" );
	}

	/**
	 * Разовые преобразования данных БД, каждое в своей транзакции.
	 */
	private static void runConverters( Setup setup )
		throws SQLException
	{
		for( AbstractBGConverter converter : new AbstractBGConverter[] { new ConverterContractGroupsToLabels() } )
		{
			// Each converter gets its own pooled connection. The commit is reached only if
			// runConverter returns normally, and an exception stops the loop and makes start fail.
			try( Connection con = setup.getDBConnectionFromPool() )
			{
				converter.runConverter( con );
				con.commit();
			}
		}
	}

	/**
	 * Обработчик запросов сервлета на его контексте.
	 */
	private interface HandlerFactory
	{
		DynamicJaxWsHandler create( ServletContext servletContext )
			throws BGException;
	}

	/**
	 * Сервлет веб-сервисов: ядра и модулей, пользовательских API. Запрос обрабатывает первый из его
	 * обработчиков, у которого есть сервис по пути запроса.
	 */
	private static class HandlerServlet
		extends HttpServlet
	{
		private final HandlerFactory[] factories;

		private final List<DynamicJaxWsHandler> handlers = new ArrayList<>();

		HandlerServlet( HandlerFactory... factories )
		{
			// The order of the factories is kept, and service asks the handlers in that same
			// order.
			this.factories = factories;
		}

		@Override
		public void init()
			throws ServletException
		{
			try
			{
				for( HandlerFactory factory : factories )
				{
					// Handlers are created once in init, when the servlet context is available. A
					// BGException fails the servlet's initialisation.
					handlers.add( factory.create( getServletContext() ) );
				}
			}
			catch( BGException e )
			{
				throw new ServletException( e );
			}
		}

		@Override
		protected void service( HttpServletRequest request, HttpServletResponse response )
			throws IOException
		{
			for( DynamicJaxWsHandler handler : handlers )
			{
				// handle returns true once it has answered the request, and the first such handler
				// ends the loop.
				if( handler.handle( request, response ) )
				{
					return;
				}
			}
			// Reached only when no handler took the request, which includes the case of an empty
			// handler list.
			response.sendError( HttpServletResponse.SC_NOT_FOUND );
		}
	}
}
