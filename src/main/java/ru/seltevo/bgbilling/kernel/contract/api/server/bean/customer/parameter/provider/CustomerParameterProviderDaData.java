/*
 * Looks up a company by INN or OGRN through the DaData suggestion service and reshapes the first
 * suggestion into the provider's common JSON result. getInstance reads the API key from setup on
 * every call and builds a new instance with its own HttpClient when the key has changed. The key
 * is kept in a static field that the Authorization header uses. A lookup sends one JSON POST,
 * requires HTTP 200, and parses the body into fields such as title, inn, kpp, address and
 * supervisor.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Company lookup by INN or OGRN through the DaData suggestion service; the key is read from the
 * setup parameter dadata.api.key, the service's address from dadata.api.url.
 */
public class CustomerParameterProviderDaData
	extends BGLogger
	implements CustomerParameterProvider
{
	/**
	 * This is the connect timeout of the HttpClient; the request itself gets no separate timeout
	 * in getHttpPOSTRequest.
	 */
	private static final int DEFAULT_TIMEOUT_SECONDS = 3;
	private static final String DADATA_URL = "https://suggestions.dadata.ru/suggestions/api/4_1/rs/suggest/party";

	/**
	 * Shared by all callers and replaced whenever the configured key differs from apiKey.
	 */
	private static CustomerParameterProviderDaData INSTANCE;
	private static String apiKey;

	private HttpClient httpClient;

	private CustomerParameterProviderDaData()
	{
		httpClient = HttpClient.newBuilder().connectTimeout( Duration.ofSeconds( DEFAULT_TIMEOUT_SECONDS ) ).build();
	}

	public static CustomerParameterProviderDaData getInstance()
	{
		String key = Setup.getSetup().get( "dadata.api.key" );
		// A missing key fails here. An empty key passes but then makes checkSourceCondition false,
		// so the lookup later fails with the same message.
		if( key == null )
			throw new RuntimeException( "Не верная конфигурация для запроса. Проверьте ключ к API для сервиса DaData" );

		// Comparing with the stored key means a key change in setup takes effect on the next
		// getInstance call, with a fresh client.
		if( apiKey == null || !key.equals( apiKey ) )
			INSTANCE = null;
		if( INSTANCE == null )
		{
			apiKey = key;
			INSTANCE = new CustomerParameterProviderDaData();
		}
		return INSTANCE;
	}

	@Override
	public JSONObject searchDataByINN( String inn )
		throws Exception
	{
		return parseCompanyData( getCompanyData( inn ) );
	}

	@Override
	public JSONObject searchDataByOGRN( String ogrn )
		throws Exception
	{
		// INN and OGRN are sent the same way; the value goes into the query field either way.
		return parseCompanyData( getCompanyData( ogrn ) );
	}

	private JSONObject getCompanyData( String innOrOgrn )
	{
		// Checked before each request, so a blank key fails without any network access.
		if( !checkSourceCondition() )
			throw new RuntimeException( "Не верная конфигурация для запроса. Проверьте ключ к API для сервиса DaData" );
		try
		{
			HttpResponse<String> response = httpClient.send(
				getHttpPOSTRequest( URI.create( Setup.getSetup().get( "dadata.api.url", DADATA_URL ) ), innOrOgrn ),
				HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );

			// Any status other than 200 becomes an exception carrying the status and body, and IO
			// and interrupt failures are wrapped as unchecked exceptions too.
			if( response.statusCode() != 200 )
				throw new RuntimeException(
					String.format( "DaData statusCode=%s, body=%s", response.statusCode(), response.body() ) );

			return new JSONObject( response.body() );
		}
		catch( InterruptedException | IOException e )
		{
			throw new RuntimeException( e );
		}
	}

	private JSONObject parseCompanyData( JSONObject raw )
	{
		// Only the first suggestion is used. An empty or missing "suggestions" array is reported
		// as not found; missing state, address, management or name objects below fail with
		// NullPointerException.
		JSONArray suggestions = raw.optJSONArray( "suggestions" );
		if( suggestions == null || suggestions.length() == 0 )
			throw new RuntimeException( "Организация по указанному ИНН или ОГРН не найдена в сервисе DaData" );
		JSONObject data = suggestions.optJSONObject( 0 ).optJSONObject( "data" );
		JSONObject state = data.optJSONObject( "state" );
		JSONObject address = data.optJSONObject( "address" );
		JSONObject management = data.optJSONObject( "management" );

		JSONObject supervisor = new JSONObject()
			.put( "name", management.optString( "name" ) ) //
			.put( "position", CustomerParameterProviderUtils.capitalizeFirstWordOnly( management.optString( "post" ) ) );

		// isActive is true only when the status text is exactly ACTIVE. postIndex is always empty
		// here, which keeps the same keys as the PB provider's result.
		return new JSONObject()
			.put( "isActive", state.optString( "status" ).equals( "ACTIVE" ) ) //
			.put( "regDate", state.optString( "registration_date" ) ) //
			.put( "title", data.optJSONObject( "name" ).optString( "short_with_opf" ) ) //
			.put( "fullTitle", data.optJSONObject( "name" ).optString( "full_with_opf" ) ) //
			.put( "ogrn", data.optString( "ogrn" ) ) //
			.put( "inn", data.optString( "inn" ) ) //
			.put( "kpp", data.optString( "kpp" ) ) //
			.put( "address", address.optString( "value" ) ) //
			.put( "postIndex", "" ) //
			.put( "supervisor", supervisor );
	}

	@Override
	public String getGuiTitle()
	{
		return "DaData";
	}

	private HttpRequest getHttpPOSTRequest( URI uri, String innOrOgrn )
	{
		// Blank input is refused before any request is built.
		if( Utils.isBlankString( innOrOgrn ) )
			throw new RuntimeException( "Не передан ИНН или ОГРН!" );

		JSONObject body = new JSONObject();
		body.put( "query", innOrOgrn );

		HttpRequest request = HttpRequest.newBuilder().uri( uri ) //
			.POST( HttpRequest.BodyPublishers.ofString( body.toString() ) ) //
			.header( "Content-Type", "application/json" ) //
			.header( "Accept", "application/json" ) //
			.header( "Authorization", "Token " + apiKey ) //
			.build();

		getLogger().debug( "HttpRequest = {}, Body = {}", request.toString(), body );

		return request;
	}

	@Override
	public boolean checkSourceCondition()
	{
		// Reports ready only when a non-blank key is held and a client exists.
		if( Utils.isBlankString( apiKey ) )
			return false;

		if( httpClient == null )
			return false;

		return true;
	}
}
