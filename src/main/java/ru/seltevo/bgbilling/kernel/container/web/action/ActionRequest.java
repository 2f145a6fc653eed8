/*
 * Reads ParameterMap values straight from the servlet request's parameters, one key at a time.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.http.HttpServletRequest;

import ru.seltevo.common.ParameterMap;

/**
 * Параметры запроса web-действия.
 */
public class ActionRequest
	extends ParameterMap
{
	private final HttpServletRequest request;

	public ActionRequest( HttpServletRequest request )
	{
		this.request = request;
	}

	@Override
	public String get( String key, String def )
	{
		String value = request.getParameter( key );
		// A missing parameter gives def; an empty value is returned as is.
		return value != null ? value : def;
	}
}
