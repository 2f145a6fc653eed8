/*
 * Looks up a company by INN or OGRN on the tax service's public site and returns the same JSON
 * shape as the other provider. One lookup is four form-encoded POSTs in a fixed order. A search
 * returns a preview id, the preview id gives a token, and the token gives the actual id and a new
 * token, which then fetch the company data. Each POST goes through sendRequest, which retries
 * while the body is empty or the literal null and turns non-200 replies and JSON errors into
 * unchecked exceptions. The single instance and its HttpClient are created eagerly and shared.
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
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Company lookup through the tax service's public site (addresses: setup parameters pb.search.url
 * and pb.company.url). It takes four chained requests: search id, token, actual id and token, then
 * the company data.
 */
public class CustomerParameterProviderPB
	extends BGLogger
	implements CustomerParameterProvider
{
	private static final int DEFAULT_TIMEOUT_SECONDS = 3;
	/**
	 * Each request is sent at most four times, with RETRY_DELAY_MS of sleep after each empty
	 * reply. An endpoint that never answers therefore costs about eight seconds of waiting, plus
	 * request time, before the lookup gives up.
	 */
	private static final int MAX_RETRIES = 4;
	private static final int RETRY_DELAY_MS = 2000;

	private static final String SEARCH_URL = "https://pb.nalog.ru/search-proc.json";
	private static final String COMPANY_URL = "https://pb.nalog.ru/company-proc.json";

	private final HttpClient httpClient;

	private static final CustomerParameterProviderPB INSTANCE = new CustomerParameterProviderPB();

	private CustomerParameterProviderPB()
	{
		httpClient = HttpClient.newBuilder().connectTimeout( Duration.ofSeconds( DEFAULT_TIMEOUT_SECONDS ) ).build();
	}

	public static CustomerParameterProviderPB getInstance()
	{
		return INSTANCE;
	}

	@Override
	public JSONObject searchDataByINN( String inn )
		throws Exception
	{
		return getCompanyData( inn );
	}

	@Override
	public JSONObject searchDataByOGRN( String ogrn )
		throws Exception
	{
		// OGRN goes through the same search as INN, since both are sent in the same queryAll
		// field.
		return getCompanyData( ogrn );
	}

	@Override
	public String getGuiTitle()
	{
		return "ФНС. Прозрачный бизнес";
	}

	private JSONObject getCompanyData( String inn )
	{
		try
		{
			// Each step needs the previous step's output, so the order cannot change. The token
			// from the second step is replaced by the one returned with the actual id.
			String previewID = getPreviewRequestID( inn );
			String token = getRequestToken( previewID );
			JSONObject actualIDAndToken = getActualIDAndToken( token );
			String id = actualIDAndToken.optString( "id" );
			token = actualIDAndToken.optString( "token" );

			getLogger().debug( "Actual ID and TOKEN = {}; {}", id, token );
			JSONObject response = companyDataSearchRequest( id, token );

			return parseCompanyData( response );
		}
		catch( IOException | InterruptedException | PBAPIException e )
		{
			// Checked failures, including a missing vyp object, leave this method as
			// RuntimeException.
			throw new RuntimeException( e );
		}
	}

	/**
	 * Парсит JSON ответа сервиса
	 *
	 * @throws PBAPIException
	 */
	private JSONObject parseCompanyData( JSONObject raw )
		throws PBAPIException
	{
		JSONObject vyp = raw.optJSONObject( "vyp" );

		if( vyp == null )
		{
			throw new PBAPIException( "Отсутствует объект 'vyp' в ответе" );
		}

		// Only the first manager is used; without one the supervisor fields stay empty.
		JSONArray masrukList = vyp.optJSONArray( "masruk" );
		JSONObject masruk = masrukList != null ? masrukList.optJSONObject( 0 ) : null;
		if( masruk == null )
		{
			masruk = new JSONObject();
		}
		JSONObject supervisor = new JSONObject()
			.put( "name", CustomerParameterProviderUtils.capitalizeEachWord( masruk.optString( "name" ) ) ) //
			.put( "position", CustomerParameterProviderUtils.capitalizeFirstWordOnly( masruk.optString( "position" ) ) );

		return new JSONObject()
			.put( "isActive", vyp.optString( "sulst_name_ex" ).equals( "Действующая организация" ) ) //
			.put( "title", vyp.optString( "НаимЮЛСокр" ) ) //
			.put( "fullTitle", vyp.optString( "НаимЮЛПолн" ) ) //
			.put( "regDate", vyp.optString( "ДатаРег" ) ) //
			.put( "ogrn", vyp.optString( "ОГРН" ) ) //
			.put( "kpp", vyp.optString( "КПП" ) ) //
			.put( "inn", vyp.optString( "ИНН" ) ) //
			.put( "address", CustomerParameterProviderUtils.capitalizeEachWord( vyp.optString( "АдресРФ" ) ) ) //
			.put( "postIndex", vyp.optString( "index" ) ) //
			.put( "supervisor", supervisor );
	}

	private String getPreviewRequestID( String inn )
		throws IOException, InterruptedException
	{
		getLogger().debug( "Запрос requestId" );
		JSONObject requestId = sendRequest( getHttpPOSTRequest( URI.create( Setup.getSetup().get( "pb.search.url", SEARCH_URL ) ), "queryAll=" + inn
			+ "&mode=search-all&mspUI1=1&mspUI2=1&mspUI3=1&msplp1=1&msplp2=1&msplp3=1&uprType1=1&uprType0=1&orgFl=1&orgUl=1&npTypeDoc=1" ) );
		getLogger().debug( "Ответ= {}", requestId );

		// optString yields an empty string when id is missing, and that empty string is then sent
		// on as the preview id.
		return requestId.optString( "id" );
	}

	private String getRequestToken( String previewID )
		throws IOException, InterruptedException
	{
		JSONObject response;
		JSONObject ul;
		JSONArray data;
		getLogger().debug( "getRequestToken. previewID={}", previewID );
		response = sendRequest( getHttpPOSTRequest( URI.create( Setup.getSetup().get( "pb.search.url", SEARCH_URL ) ), "id=" + previewID + "&method=get-response" ) );
		getLogger().debug( "Response= {}", response );
		ul = response.optJSONObject( "ul" );
		getLogger().debug( "ul={}", ul );
		// A reply without ul fails with the whole response in the message. The token is taken from
		// the first element of ul.data, so at least one element must be there.
		if( ul == null )
		{
			throw new RuntimeException( "Ошибка при получении токена. Ответ=" + response );
		}
		data = ul.optJSONArray( "data" );
		String token = data.optJSONObject( 0 ).optString( "token" );
		getLogger().debug( "token = {}", token );
		return token;
	}

	private JSONObject getActualIDAndToken( String token )
		throws IOException, InterruptedException
	{
		getLogger().debug( "getActualIDAndToken. token = {}", token );
		// Uses the company address with method=get-request; the reply holds the id and token that
		// getCompanyData reads.
		return sendRequest(
			getHttpPOSTRequest( URI.create( Setup.getSetup().get( "pb.company.url", COMPANY_URL ) ), "token=" + token + "&method=get-request" ) );
	}

	private JSONObject companyDataSearchRequest( String requestId, String token )
		throws IOException, InterruptedException
	{
		getLogger().debug( "companyDataSearchRequest" );
		// The final step sends method=get-response with the id and token from the previous step
		// and returns the object that holds vyp.
		return sendRequest(
			getHttpPOSTRequest( URI.create( Setup.getSetup().get( "pb.company.url", COMPANY_URL ) ), "method=get-response&id=" + requestId + "&token=" + token ) );
	}

	private HttpRequest getHttpPOSTRequest( URI url, String body )
	{
		// The per-request timeout matches the connect timeout and bounds each attempt made by
		// retryOnNullRequest.
		HttpRequest request = HttpRequest.newBuilder( url ) //
			.timeout( Duration.ofSeconds( DEFAULT_TIMEOUT_SECONDS ) ) //
			.header( "Accept", "application/json" ) //
			.header( "Content-Type", "application/x-www-form-urlencoded" ) //
			.POST( HttpRequest.BodyPublishers.ofString( body, StandardCharsets.UTF_8 ) ).build();

		getLogger().debug( "HttpRequest = {}, Body = {}", request.toString(), body );

		return request;
	}

	private JSONObject sendRequest( HttpRequest request )
	{
		try
		{
			HttpResponse<String> response = retryOnNullRequest( request );
			// The status is checked only after retryOnNullRequest returns a non-empty body. The
			// PBAPIException thrown here is caught below and rewrapped as RuntimeException.
			if( response.statusCode() != 200 )
			{
				throw new PBAPIException(
					String.format( "Response error. code=%s, msg=%s", response.statusCode(), response.body() ) );
			}

			String body = response.body();
			try
			{
				return new JSONObject( body );
			}
			catch( JSONException ex )
			{
				getLogger().error( "Ошибка парсинга JSON. Body=" + body, ex );
				ex.printStackTrace();
				throw new RuntimeException( ex );
			}
		}
		catch( IOException | InterruptedException | PBAPIException e )
			{
			throw new RuntimeException( e );
		}
	}

	private HttpResponse<String> retryOnNullRequest( HttpRequest request )
		throws IOException, InterruptedException
	{
		HttpResponse<String> resp;
		String body;
		// The status code is not looked at here: any reply whose body is non-null and not the text
		// null is returned at once. For example, replies of null, null, then data return the third
		// response after two sleeps of two seconds each.
		for( int i = 0; i < MAX_RETRIES; i++ )
		{
			resp = httpClient.send( request, HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );
			body = resp.body();
			if( body != null && !body.equals( "null" ) )
			{
				return resp;
			}
			Thread.sleep( RETRY_DELAY_MS );
		}
		// Reached after all attempts returned empty bodies, including a sleep after the last one.
		throw new RuntimeException(
			"Истекло кол-во попыток для получения данных по запросу = " + request.toString() );
	}

	@Override
	public boolean checkSourceCondition()
		throws Exception
	{
		// No key or setting is needed, so the source is always reported usable.
		return true;
	}

	/**
	 * Checked exception for replies that arrive but lack the expected form. Within this class it
	 * is always wrapped in RuntimeException before leaving the provider.
	 */
	public static final class PBAPIException
		extends Exception
	{
		public PBAPIException ( String message, Throwable cause )
		{
			super( message, cause );
		}

		public PBAPIException ( String message )
		{
			super( message );
		}
	}
}
