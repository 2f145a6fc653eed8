/*
 * Setters only fill the parameter map and return this for chaining, so nothing leaves the client
 * until getDocument runs. Module and action are ordinary parameters that also name the action in
 * the status error. Every failure, from writing a value through transport and parsing, reaches the
 * caller as BGException.
 */
package ru.seltevo.bgbilling.common.bean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

/**
 * Запрос XML-действия сервера: модуль, действие и параметры. {@link #getDocument()} отправляет его
 * сервлету действий сервера, на который вошёл клиент (адрес сервера /executer), и возвращает
 * документ ответа. Значение параметра - его текст (String.valueOf), у {@link Writable} - текст,
 * который он пишет при отправке.
 */
public class Request
{
	/**
	 * Insertion order is kept, so parameters go into the body in the order first set; setting a
	 * name again replaces its value in place.
	 */
	private final Map<String, Object> params = new LinkedHashMap<>();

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
		params.put( name, value );
		return this;
	}

	/**
	 * Текст значения параметра.
	 */
	private static String toText( Object value )
		throws IOException
	{
		// A Writable produces its text only here, at send time, by writing into a StringWriter.
		if( value instanceof Writable writable )
		{
			StringWriter out = new StringWriter();
			writable.write( out );
			return out.toString();
		}
		// Any other value, null included, becomes String.valueOf text, so null is sent as the word
		// null.
		return String.valueOf( value );
	}

	/**
	 * Отправляет запрос от вошедшего пользователя и возвращает документ ответа.
	 */
	public Document getDocument()
		throws BGException
	{
		StringBuilder body = new StringBuilder();
		try
		{
			for( Map.Entry<String, Object> e : params.entrySet() )
			{
				// Names and values are URL-encoded as UTF-8 and joined with '&'; for example,
				// setModule("contract") then setContractId(5) gives module=contract&cid=5, and a
				// space in a value becomes '+'.
				body.append( body.length() > 0 ? "&" : "" ).append( URLEncoder.encode( e.getKey(), StandardCharsets.UTF_8 ) ).append( '=' )
					.append( URLEncoder.encode( toText( e.getValue() ), StandardCharsets.UTF_8 ) );
			}
		}
		catch( IOException e )
		{
			throw new BGException( e );
		}
		// Server address and Authorization header are read from the client context at call time,
		// not when the parameters were set.
		HttpRequest request = HttpRequest.newBuilder( URI.create( ClientContext.getServerUrl() + "/executer" ) )
			.header( "Authorization", ClientContext.getAuthorization() )
			.header( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" )
			.POST( HttpRequest.BodyPublishers.ofString( body.toString(), StandardCharsets.UTF_8 ) )
			.build();
		try
		{
			// A new HttpClient is made for each call; the body is kept as raw bytes and handed to
			// the XML parser as a byte stream.
			HttpResponse<byte[]> response = HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofByteArray() );
			// Any status other than 200, other 2xx codes included, is an error naming
			// module.action, e.g. "contract.get" with 500.
			if( response.statusCode() != 200 )
			{
				throw new BGException( "Сервер ответил на действие " + params.get( "module" ) + "." + params.get( "action" ) + " кодом " + response.statusCode() );
			}
			return XMLUtils.parseDocument( new InputSource( new ByteArrayInputStream( response.body() ) ) );
		}
		catch( BGException e )
		{
			// Rethrown unchanged so the status error is not wrapped a second time by the generic
			// catch below.
			throw e;
		}
		catch( InterruptedException e )
		{
			// Restores the interrupt flag cleared by the interrupted send, so code further up the
			// thread still sees the interruption.
			Thread.currentThread().interrupt();
			throw new BGException( e );
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}
}
