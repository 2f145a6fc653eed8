package seltevo.billing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;

/**
 * The XML actions as the client posts them: module, action and parameters to
 * /bgbilling/executer with HTTP Basic authentication; the answer is a document with the root
 * "data".
 */
public class ActionServletTest
{
	/**
	 * Fixed once when the class loads. The day() values and date comparisons assume the server's
	 * today matches it.
	 */
	public static final LocalDate TODAY = LocalDate.now();

	/**
	 * Posts the action with parameters given as name, value, ... as the administrator.
	 */
	public static Element action( String module, String action, String... parameters )
		throws Exception
	{
		HttpResponse<String> response = post( "admin:admin", module, action, parameters );
		// The body is the assertion message, so a failed call shows the server's answer.
		assertEquals( 200, response.statusCode(), response.body() );
		Document document = XMLUtils.parseDocument( new InputSource( new StringReader( response.body() ) ) );
		return document.getDocumentElement();
	}

	/**
	 * Posts the action and asserts that it succeeded.
	 */
	public static Element ok( String module, String action, String... parameters )
		throws Exception
	{
		Element data = action( module, action, parameters );
		assertEquals( "ok", data.getAttribute( "status" ), data.getTextContent() );
		return data;
	}

	/**
	 * Posts the action and gives its error message.
	 */
	public static String error( String module, String action, String... parameters )
		throws Exception
	{
		Element data = action( module, action, parameters );
		assertEquals( "error", data.getAttribute( "status" ) );
		return data.getTextContent();
	}

	/**
	 * The values of the attribute of the elements that the XPath selects.
	 */
	public static List<String> values( Element data, String xpath, String attribute )
	{
		return XMLUtils.selectElements( data, xpath ).stream().map( e -> e.getAttribute( attribute ) ).toList();
	}

	/** A date parameter: days from today as dd.MM.yyyy. */
	public static String day( int days )
	{
		return TimeUtils.format( TODAY.plusDays( days ), "dd.MM.yyyy" );
	}

	/** The rows of the query, each as its values joined by spaces. */
	public static List<String> rows( String sql, Object... params )
		throws Exception
	{
		return TestServer.query( sql, params ).stream()
			.map( row -> String.join( " ", row.stream().map( String::valueOf ).toList() ) ).toList();
	}

	/**
	 * A new service of module 9 (a module that no other test gives services).
	 */
	public static String service( String title )
		throws Exception
	{
		return String.valueOf( TestServer.admin( ModuleService.class ).serviceUpdate( new Service().setId( -1 ).setModuleId( 9 ).setTitle( title ).setUsing( true ) ) );
	}

	/**
	 * Parameters come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static HttpResponse<String> post( String credentials, String module, String action, String... parameters )
		throws Exception
	{
		StringBuilder body = new StringBuilder( "module=" + module + "&action=" + action );
		for( int i = 0; i < parameters.length; i += 2 )
		{
			// Only values are URL-encoded. Names, module and action must already be safe in a form
			// body.
			body.append( '&' ).append( parameters[i] ).append( '=' ).append( URLEncoder.encode( parameters[i + 1], StandardCharsets.UTF_8 ) );
		}
		HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url( "/executer" ) ) )
			.header( "Content-Type", "application/x-www-form-urlencoded" )
			.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes( StandardCharsets.UTF_8 ) ) )
			.POST( HttpRequest.BodyPublishers.ofString( body.toString() ) ).build();
		return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() );
	}

	@Test
	public void userAndAction()
		throws Exception
	{
		// A wrong password gets 401 instead of an error document. That is why post is called
		// directly: action asserts 200.
		assertEquals( 401, post( "admin:wrong", "tariff", "AddTariffPlan" ).statusCode() );
		assertEquals( "Действие tariff.NoSuchAction не найдено", error( "tariff", "NoSuchAction" ) );
		assertEquals( "Не указано действие", error( "tariff", "" ) );
	}
}
