package ru.seltevo.bgbilling.server.api.webapi;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Основа WEB API: запрос, настройки сервера и данные ответа операции. Данные ответа в виде
 * строки - JSON-объект; ошибка - поля error (код) и message (текст).
 */
public abstract class WebApiBase
	extends BGLogger
{
	protected final HttpServletRequest request;
	protected final Setup setup;
	/**
	 * LinkedHashMap keeps keys in insertion order. toString turns the map into the JSON object
	 * that becomes the response body.
	 */
	protected final Map<String, Object> dataMap = new LinkedHashMap<>()
	{
		@Override
		public String toString()
		{
			return new JSONObject( this ).toString();
		}
	};

	protected WebApiBase( HttpServletRequest request )
	{
		this.request = request;
		// The setup is read once, when the object is created.
		this.setup = Setup.getSetup();
	}

	/**
	 * Ошибка операции с кодом code и текстом message.
	 */
	public void setError( int code, String message )
	{
		// Putting these keys again replaces the previous error.
		dataMap.put( "error", code );
		dataMap.put( "message", message );
	}
}
