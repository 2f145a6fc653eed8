package ru.seltevo.bgbilling.common.bean;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

/**
 * Запрос XML-действия сервера: модуль, действие и параметры. {@link #getDocument()} отправляет его
 * сервлету действий сервера, на который вошёл клиент (адрес сервера /executer), и возвращает
 * документ ответа.
 */
public class Request
{
	private final Map<String, String> params = new LinkedHashMap<>();

	public Request setModule( String module )
	{
		return setAttribute( "module", module );
	}

	public Request setAction( String action )
	{
		return setAttribute( "action", action );
	}

	/**
	 * Код договора (параметр "cid").
	 */
	public Request setContractId( int contractId )
	{
		return setAttribute( "cid", contractId );
	}

	public Request setAttribute( String name, Object value )
	{
		params.put( name, String.valueOf( value ) );
		return this;
	}

	/**
	 * Отправляет запрос от вошедшего пользователя и возвращает документ ответа.
	 */
	public Document getDocument()
		throws BGException
	{
		String body = params.entrySet().stream()
			.map( e -> URLEncoder.encode( e.getKey(), StandardCharsets.UTF_8 ) + "=" + URLEncoder.encode( e.getValue(), StandardCharsets.UTF_8 ) )
			.collect( Collectors.joining( "&" ) );
		HttpRequest request = HttpRequest.newBuilder( URI.create( ClientContext.getServerUrl() + "/executer" ) )
			.header( "Authorization", ClientContext.getAuthorization() )
			.header( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" )
			.POST( HttpRequest.BodyPublishers.ofString( body, StandardCharsets.UTF_8 ) )
			.build();
		try
		{
			HttpResponse<byte[]> response = HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofByteArray() );
			if( response.statusCode() != 200 )
			{
				throw new BGException( "Сервер ответил на действие " + params.get( "module" ) + "." + params.get( "action" ) + " кодом " + response.statusCode() );
			}
			return XMLUtils.parseDocument( new InputSource( new ByteArrayInputStream( response.body() ) ) );
		}
		catch( BGException e )
		{
			throw e;
		}
		catch( InterruptedException e )
		{
			Thread.currentThread().interrupt();
			throw new BGException( e );
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}
}
