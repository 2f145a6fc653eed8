/*
 * Holds one web action's state: the servlet request and response, the servlet context, the web
 * mode, the action's ActionInfo, and the XML element its result goes under. These sit on top of
 * the server context built from the same setup, connection set, module and user. Module settings
 * are read only by init, so getModuleSetup returns null until init has run.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст выполнения web-действия: запрос и ответ HTTP, узел XML-ответа и соединения действия.
 * Фиксация, отложенные события и завершение - как у {@link ServerContext}.
 */
public class ActionContext
	extends ServerContext
{
	/**
	 * Package-private, so classes in this package read these constructor arguments directly.
	 */
	final HttpServletRequest request;
	final HttpServletResponse response;
	final ServletContext servletContext;
	final Object webMode;
	final ActionInfo actionInfo;

	/**
	 * Kept here as well as passed to super, so getConnectionSet returns the very set this context
	 * was built with.
	 */
	private final ConnectionSet connectionSet;
	private final Element rootNode;
	/**
	 * Not final because init fills it after construction.
	 */
	private ModuleSetup moduleSetup;

	public ActionContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId, HttpServletRequest request,
						  HttpServletResponse response, ServletContext servletContext, Object webMode, Element rootNode, ActionInfo actionInfo )
	{
		super( setup, connectionSet, moduleId, userId );
		this.connectionSet = connectionSet;
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
		this.webMode = webMode;
		this.rootNode = rootNode;
		this.actionInfo = actionInfo;
	}

	/**
	 * Читает настройки модуля действия.
	 */
	public void init()
	{
		moduleSetup = getSetup().getModuleSetup( getModuleId() );
	}

	/**
	 * Returns the stored set instead of the superclass result.
	 */
	@Override
	public ConnectionSet getConnectionSet()
	{
		return connectionSet;
	}

	public ModuleSetup getModuleSetup()
	{
		return moduleSetup;
	}

	public Element getRootNode()
	{
		return rootNode;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}
}
