/*
 * Checks that a SOAP service compiled at run time from dynamic source can be reached over HTTP
 * while the api.enable setting is on, and is refused while it is off. The test stores and compiles
 * the same source under two class names through DynamicCodeService. It then fetches the WSDL with
 * plain GET requests and calls title with a hand-written SOAP envelope sent as admin. api.enable
 * is server state shared with other tests, so it is cleared again in a finally block whatever the
 * asserts do.
 */
package ru.seltevo.bgbilling.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The WS API: a dynamic class api.&lt;module&gt;.impl.&lt;Service&gt;Impl, compiled in the server, served
 * at /bgbilling/api/&lt;module&gt;/[&lt;moduleId&gt;/]&lt;Service&gt; while api.enable is set.
 */
public class CustomApiWsHandlerTest
{
	/**
	 * The %s is replaced by the class-name prefix in compile, so one text yields both TitlesImpl
	 * and OtherImpl; title returns the service's moduleId and the contract's title joined by a
	 * space, e.g. "0 ws-api-1".
	 */
	static final String SOURCE = "package api.wstest.impl;\n"
		+ "import jakarta.jws.WebParam;\n"
		+ "import jakarta.jws.WebService;\n"
		+ "@WebService\n"
		+ "public class %sImpl extends ru.seltevo.bgbilling.kernel.container.service.server.AbstractService {\n"
		+ "  public String title(@WebParam(name = \"contractId\") int contractId) throws Exception {\n"
		+ "    return moduleId + \" \" + getContract(contractId).getTitle();\n  }\n}\n";

	/** Stores and compiles the service api.wstest.impl.&lt;name&gt;Impl. */
	static void compile( String name )
		throws Exception
	{
		DynamicCodeService service = TestServer.admin( DynamicCodeService.class );
		String className = "api.wstest.impl." + name + "Impl";
		service.updateSource( className, SOURCE.formatted( name ) );
		// An empty error list means the class compiled; a compiler message fails the test here
		// rather than showing up later as a 500 from the server.
		assertEquals( List.of(), service.compile( className ).getErrors() );
	}

	static HttpResponse<String> get( String path )
		throws Exception
	{
		// A GET with no credentials and a new client on each call; it is used for the WSDL
		// fetches, whose status and body the test checks.
		return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( TestServer.url( path ) ) ).build(),
												HttpResponse.BodyHandlers.ofString() );
	}

	/** Calls title(contractId) of the service at path as admin; gives the response's body. */
	static String title( String path, int contractId )
		throws Exception
	{
		String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
			+ "<ns:title xmlns:ns=\"http://impl.wstest.api/\"><contractId>" + contractId + "</contractId></ns:title>"
			+ "</S:Body></S:Envelope>";
		// SOAP 1.1 needs a SOAPAction header, sent here as an empty quoted string, and HTTP Basic
		// needs base64 of "admin:admin".
		HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url( path ) ) )
			.header( "Content-Type", "text/xml; charset=utf-8" ).header( "SOAPAction", "\"\"" )
			.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) ) )
			.POST( HttpRequest.BodyPublishers.ofString( envelope ) ).build();
		// The raw XML body is returned, so callers look for the return element with contains
		// instead of parsing it.
		return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() ).body();
	}

	@Test
	public void served()
		throws Exception
	{
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "ws-api-1" );
		compile( "Titles" );
		compile( "Other" );

		// refused while the API is off: no service answers, and the path is too short for REST
		setting( "api.enable", null );
		// With api.enable unset, no WS service answers and the path is too short for the REST
		// handler, so the server answers 500.
		assertEquals( 500, get( "/api/wstest/Titles?wsdl" ).statusCode() );
		setting( "api.enable", "1" );
		try
		{
			assertEquals( 200, get( "/api/wstest/Titles?wsdl" ).statusCode() );
			// The location written into the WSDL must equal the URL the service was reached at.
			assertTrue( get( "/api/wstest/Titles?wsdl" ).body().contains( "location=\"" + TestServer.url( "/api/wstest/Titles" ) + "\"" ) );
			// A path with no module id gives moduleId 0, hence "0 ws-api-1".
			assertTrue( title( "/api/wstest/Titles", contractId ).contains( "<return>0 ws-api-1</return>" ) );
			// the module id of the path reaches the service
			assertTrue( title( "/api/wstest/3/Other", contractId ).contains( "<return>3 ws-api-1</return>" ) );
			// a service with no class
			assertEquals( 500, get( "/api/wstest/Missing?wsdl" ).statusCode() );
		}
		finally
		{
			// Clearing the setting leaves the API off for later tests in the same run.
			setting( "api.enable", null );
		}
	}
}
