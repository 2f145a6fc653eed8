package ru.seltevo.bgbilling.test;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;

import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.jetty.server.ServerConnector;

import seltevo.billing.server.Server;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * The server started once per test run, in this JVM, by its own start code, on a free port, over
 * the database billing_test (or the one that -Dtest.database names) made anew from data/schema.sql.
 */
public class TestServer
{
	private static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/";
	private static final String DB = System.getProperty( "test.database", "billing_test" );
	/**
	 * 0 until the first start. port() is synchronized, so only one thread makes the database and
	 * starts the server.
	 */
	private static int port;

	public static synchronized int port()
		throws Exception
	{
		if( port == 0 )
		{
			try( Connection con = DriverManager.getConnection( DB_URL, "billing", "billing" );
				 Statement st = con.createStatement() )
			{
				// Dropped and made again, so each run starts from schema.sql with no rows from an
				// earlier run.
				st.execute( "DROP DATABASE IF EXISTS " + DB );
				st.execute( "CREATE DATABASE " + DB + " CHARACTER SET utf8mb4" );
				st.execute( "USE " + DB );
				// Line comments are stripped and the text split at a ; that ends a line, since
				// execute runs one statement. A ; inside a line does not split.
				for( String sql : Files.readString( Path.of( "data/schema.sql" ) ).replaceAll( "(?m)^--.*$", "" ).split( ";\\s*\n" ) )
				{
					if( !sql.isBlank() )
					{
						st.execute( sql );
					}
				}
			}
			// The tests read db.url to open their own connections to the same database.
			System.setProperty( "db.url", DB_URL + DB );
			Setup setup = new Setup( "data", "data" );
			Setup.setSetup( setup );
			// Port 0 lets the system pick a free port; the first connector's local port is the one
			// it chose.
			port = ((ServerConnector)Server.start( setup, 0 ).getConnectors()[0]).getLocalPort();
		}
		return port;
	}

	/**
	 * Runs a statement on the test database, for data that no service of the build writes yet.
	 */
	public static void sql( String sql, Object... params )
		throws Exception
	{
		query( sql, params );
	}

	/**
	 * Runs a statement on the test database and gives the rows of its result (none for an update),
	 * each as its column values.
	 */
	public static List<List<Object>> query( String sql, Object... params )
		throws Exception
	{
		// Makes sure the database exists and the server runs before connecting.
		port();
		try( Connection con = DriverManager.getConnection( DB_URL + DB, "billing", "billing" );
			 java.sql.PreparedStatement ps = con.prepareStatement( sql ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				// JDBC parameters are numbered from 1.
				ps.setObject( i + 1, params[i] );
			}
			List<List<Object>> result = new java.util.ArrayList<>();
			// false means an update count, so the result is an empty list.
			if( !ps.execute() )
			{
				return result;
			}
			try( java.sql.ResultSet rs = ps.getResultSet() )
			{
				while( rs.next() )
				{
					List<Object> row = new java.util.ArrayList<>();
					// Columns are numbered from 1.
					for( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ )
					{
						row.add( rs.getObject( i ) );
					}
					result.add( row );
				}
			}
			return result;
		}
	}

	public static String url( String path )
		throws Exception
	{
		// Every path is under the /bgbilling context.
		return "http://127.0.0.1:" + port() + "/bgbilling" + path;
	}

	/**
	 * A client proxy of the kernel's service, as the client makes it.
	 */
	public static <T> T port( Class<T> serviceClass, String login, String password )
		throws Exception
	{
		return port( serviceClass, 0, login, password );
	}

	/**
	 * A client proxy of the service of the module instance moduleId (0 - the kernel).
	 */
	public static <T> T port( Class<T> serviceClass, int moduleId, String login, String password )
		throws Exception
	{
		String module = serviceClass.getPackageName().replace( ".common.service", "" );
		List<String> namespace = Arrays.asList( (module + ".server.service").split( "\\." ) );
		Collections.reverse( namespace );
		QName name = new QName( "http://" + String.join( ".", namespace ) + "/", serviceClass.getSimpleName() + "ImplService" );
		// The module id segment appears only for moduleId > 0; 0 is the kernel, served without it.
		URL wsdl = URI.create( url( "/executer/" + module + "/" + (moduleId > 0 ? moduleId + "/" : "") + serviceClass.getSimpleName() + "?wsdl" ) ).toURL();
		T result = Service.create( wsdl, name ).getPort( serviceClass );
		((BindingProvider)result).getRequestContext().put( BindingProvider.USERNAME_PROPERTY, login );
		((BindingProvider)result).getRequestContext().put( BindingProvider.PASSWORD_PROPERTY, password );
		return result;
	}

	public static <T> T admin( Class<T> serviceClass )
		throws Exception
	{
		return port( serviceClass, "admin", "admin" );
	}
}
