package ru.seltevo.bgbilling.kernel.container.ws.server;

import jakarta.jws.WebService;
import jakarta.servlet.ServletContext;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Веб-сервисы ядра и модулей по пути "/executer/пакет модуля/[moduleId/]Service": сервис
 * X.common.service.FooService реализует X.server.service.FooServiceImpl.
 */
public class ServiceJaxWsHandler
	extends DynamicJaxWsHandler
{
	public ServiceJaxWsHandler( ServletContext servletContext )
		throws BGException
	{
		super( servletContext );
	}

	@Override
	protected Class<?> findEndpointClass( ModuleKey moduleKey )
	{
		try
		{
			// The module segment is used as a package name as it stands. Module "X" and service
			// "FooService" load "X.server.service.FooServiceImpl".
			Class<?> clazz = Class.forName( getImplementationClassName( moduleKey.module, moduleKey.service ) );
			// A class that matches the name but lacks @WebService is not exposed.
			return clazz.isAnnotationPresent( WebService.class ) ? clazz : null;
		}
		catch( ClassNotFoundException e )
		{
			return null;
		}
	}

	/**
	 * Имя класса реализации сервиса service (FooService) пакета модуля module (X): X.server.service.FooServiceImpl.
	 */
	public static String getImplementationClassName( String module, String service )
	{
		return module + ".server.service." + service + "Impl";
	}

	@Override
	protected String getUrlPatternName( ModuleKey moduleKey, Class<?> implementorClass )
	{
		// The same text as the adapter key after "/executer/", with instance 0 left out as in
		// ModuleKey.toString().
		return "/executer/" + moduleKey;
	}
}
