/*
 * Runs one WebApi operation per request: the operation parameter names a public no-argument method
 * declared on WebApi, invoked by reflection on a new WebApi, whose data map is written back as
 * JSON. An unknown name gives a JSON error with code 4; an exception in the operation gives HTTP
 * 500 and no JSON.
 */
package ru.seltevo.bgbilling.server.api.webapi;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * WEB API ({@link WebApi}): операция - открытый метод WebApi без параметров, названный параметром
 * operation; ответ - данные операции JSON-объектом.
 */
public class WebApiServlet
	extends HttpServlet
{
	private static final Logger log = LogManager.getLogger();

	@Override
	protected void service( HttpServletRequest request, HttpServletResponse response )
		throws IOException
	{
		request.setCharacterEncoding( "UTF-8" );
		WebApi webApi = new WebApi( request );
		String operation = request.getParameter( "operation" );
		try
		{
			// String.valueOf keeps a missing parameter from reaching getMethod as null; it is
			// looked up as "null".
			Method method = WebApi.class.getMethod( String.valueOf( operation ) );
			// Rejects inherited public methods, such as Object.toString.
			if( method.getDeclaringClass() != WebApi.class )
			{
				throw new NoSuchMethodException( operation );
			}
			method.invoke( webApi );
		}
		catch( NoSuchMethodException e )
		{
			webApi.setError( 4, "Метод '" + operation + "' не найден" );
		}
		catch( InvocationTargetException | IllegalAccessException e )
		{
			log.error( "Error in operation " + operation, e );
			response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Ошибка операции " + operation );
			return;
		}
		response.setContentType( "application/json; charset=UTF-8" );
		response.getWriter().write( webApi.getDataMap().toString() );
	}
}
