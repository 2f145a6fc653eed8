/*
 * Checks the REST handler for compiled CustomApi classes and the WEB API operations reachable
 * under /api. The test compiles two classes from source strings, turns rest.api.enable on, and
 * sends GET or POST requests. call returns each answer's status and body as one string, such as
 * "200 6". A request is routed by the module id, the CustomApiClass name and the CustomApiMethod
 * name in its path, and by the HTTP method when two methods share a name. The setting is cleared
 * in finally; webApiOperation needs no setting and sets the password of a new contract before
 * logging in with it.
 */
package ru.seltevo.bgbilling.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The REST API: the dynamic classes that implement CustomApi, found by the name of their
 * CustomApiClass, their methods by CustomApiMethod, at /bgbilling/api/rest/&lt;moduleId&gt;/&lt;class&gt;/&lt;method&gt;
 * while rest.api.enable is set; the request's body is the method's parameter, its result the
 * response. With the parameter operation the request is a WEB API operation.
 */
public class CustomRestApiHandlerTest
{
	/**
	 * This header is shared by both sources: the package api.resttest and every type that the
	 * constructors and methods below use.
	 */
	static final String IMPORTS = "package api.resttest;\n"
		+ "import jakarta.servlet.http.HttpServletRequest;\n"
		+ "import jakarta.servlet.http.HttpServletResponse;\n"
		+ "import java.util.Map;\n"
		+ "import org.json.JSONObject;\n"
		+ "import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;\n"
		+ "import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;\n"
		+ "import ru.seltevo.bgbilling.server.api.rest.*;\n"
		+ "import ru.seltevo.bgbilling.server.util.Setup;\n";

	/**
	 * Each class has a four-argument constructor taking request, response, context and setup. In
	 * Contracts, title reads id from the JSON body and answers with the context's module id and
	 * the contract title. sum takes the body as a map and adds up its values. none declares no
	 * parameter at all.
	 */
	static final String CONTRACTS = IMPORTS
		+ "@CustomApiClass(name = \"contracts\")\n"
		+ "public class Contracts implements CustomApi {\n"
		+ "  private final ServerContext context;\n"
		+ "  public Contracts(HttpServletRequest request, HttpServletResponse response, ServerContext context, Setup setup) {\n"
		+ "    this.context = context;\n  }\n"
		+ "  @CustomApiMethod(name = \"title\")\n"
		+ "  public JSONObject title(JSONObject body) throws Exception {\n"
		+ "    return new JSONObject().put(\"module\", context.getModuleId())\n"
		+ "      .put(\"title\", ContractDao.getContract(context.getConnection(), body.getInt(\"id\")).getTitle());\n  }\n"
		+ "  @CustomApiMethod(name = \"sum\")\n"
		+ "  public Object sum(Map<String, Integer> body) {\n"
		+ "    return body.values().stream().mapToInt(Integer::intValue).sum();\n  }\n"
		+ "  @CustomApiMethod(name = \"none\")\n"
		+ "  public String none() {\n    return \"none\";\n  }\n}\n";

	/**
	 * Items has two methods that share the name item and differ only in method, GET or POST; post
	 * echoes the request body after "post ".
	 */
	static final String ITEMS = IMPORTS
		+ "@CustomApiClass(name = \"items\")\n"
		+ "public class Items implements CustomApi {\n"
		+ "  public Items(HttpServletRequest request, HttpServletResponse response, ServerContext context, Setup setup) {}\n"
		+ "  @CustomApiMethod(name = \"item\", method = \"GET\")\n"
		+ "  public String get(String body) {\n    return \"get\";\n  }\n"
		+ "  @CustomApiMethod(name = \"item\", method = \"POST\")\n"
		+ "  public String post(String body) {\n    return \"post \" + body;\n  }\n}\n";

	static void compile( String name, String source )
		throws Exception
	{
		DynamicCodeService service = TestServer.admin( DynamicCodeService.class );
		service.updateSource( "api.resttest." + name, source );
		// The class is stored and compiled under its full name in api.resttest, and an empty error
		// list means it compiled.
		assertEquals( List.of(), service.compile( "api.resttest." + name ).getErrors() );
	}

	/** The status and body of the request; a body makes it a POST. */
	static String call( String path, String body )
		throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( TestServer.url( path ) ) ).header( "Accept-Charset", "utf-8" );
		// A null body leaves the builder's default GET; any other body, even an empty string,
		// makes a POST.
		if( body != null )
		{
			request.POST( HttpRequest.BodyPublishers.ofString( body ) );
		}
		HttpResponse<String> response = HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
		// The status and body are joined by a space, e.g. "200 get", so one assertEquals checks
		// both.
		return response.statusCode() + " " + response.body();
	}

	@Test
	public void served()
		throws Exception
	{
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "rest-api-1" );
		compile( "Contracts", CONTRACTS );
		compile( "Items", ITEMS );
		// The JSON body for title, e.g. {"id":42} for contract 42, which title reads with
		// getInt("id").
		String title = "{\"id\":" + contractId + "}";

		// refused while the API is off
		setting( "rest.api.enable", null );
		// While rest.api.enable is unset, even a valid class and method answers 500.
		assertTrue( call( "/api/rest/0/contracts/title", title ).startsWith( "500 " ) );
		setting( "rest.api.enable", "true" );
		try
		{
			assertEquals( "200 {\"module\":0,\"title\":\"rest-api-1\"}", call( "/api/rest/0/contracts/title", title ) );
			// The path segment 2 becomes context.getModuleId(), so the same class answers with
			// module 2 instead of 0.
			assertEquals( "200 {\"module\":2,\"title\":\"rest-api-1\"}", call( "/api/rest/2/contracts/title", title ) );
			// The body {"a":1,"b":2,"c":3} is bound to a Map<String, Integer> and summed to 1+2+3
			// = 6, which is written as a bare number.
			assertEquals( "200 6", call( "/api/rest/0/contracts/sum", "{\"a\":1,\"b\":2,\"c\":3}" ) );
			// the method of the request's HTTP method among those of the same name
			assertEquals( "200 get", call( "/api/rest/0/items/item", null ) );
			// The POST with body "x" reaches the POST-bound method, which echoes it as "post x".
			assertEquals( "200 post x", call( "/api/rest/0/items/item", "x" ) );

			String error = call( "/api/rest/0/nothing/title", title );
			// No compiled class has the CustomApiClass name nothing, so the handler answers 500
			// naming the missing class value.
			assertTrue( error.startsWith( "500 " ) && error.contains( "Class not found for classAnnotationValue: nothing" ), error );
			error = call( "/api/rest/0/contracts/none", "" );
			// none takes no parameter, so the call fails with a 500 even though the request
			// carries an (empty) body.
			assertTrue( error.startsWith( "500 " ) && error.contains( "У метода обработки нет ни одного входящего параметра" ), error );
			error = call( "/api/rest/0/contracts", title );
			// With the method segment missing, the path holds only the module id and the class,
			// and the handler reports that required parameters are missing.
			assertTrue( error.startsWith( "500 " ) && error.contains( "Не переданы обязательные параметры" ), error );
		}
		finally
		{
			setting( "rest.api.enable", null );
		}
	}

	@Test
	public void webApiOperation()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int contractId = ContractServiceTest.create( service, "rest-login" );
		// Sets the password that the login operation checks below.
		service.contractPasswordUpdate( contractId, "secret9", false );

		// A successful login answers 200 with the contract's id and title.
		assertEquals( "200 {\"contractId\":" + contractId + ",\"contractTitle\":\"rest-login\"}", login( "rest-login", "secret9" ) );
		// A wrong password gives error 2 and an unknown login gives error 1, both inside a 200
		// answer.
		assertEquals( "200 {\"error\":2,\"message\":\"Ошибка пароля\"}", login( "rest-login", "wrong1" ) );
		assertEquals( "200 {\"error\":1,\"message\":\"Договор не найден\"}", login( "rest-none", "secret9" ) );
		// an operation that WEB API does not have
		assertTrue( call( "/api?operation=nothing", null ).startsWith( "404 " ) );
	}

	static String login( String login, String password )
		throws Exception
	{
		// Only the login is URL-encoded; the password goes in as it is, so the passwords here are
		// kept to letters and digits.
		return call( "/api?operation=login&login=" + URLEncoder.encode( login, StandardCharsets.UTF_8 ) + "&password=" + password, null );
	}
}
