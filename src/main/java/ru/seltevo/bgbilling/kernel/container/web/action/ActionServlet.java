package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.sql.Connection;

import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.server.ActionResultContentType;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.auth.AuthModes;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.api.webapi.WebApi;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Web-действия личного кабинета. Действие action - класс "Action" + action из пунктов web-меню
 * модуля (module.xml), код модуля - параметр mid или путь /m&lt;код&gt; (по умолчанию ядро), операция -
 * параметр operation (по умолчанию execute). Действие выполняется {@link ActionHandler} для договора,
 * вошедшего в этой сессии: вход - параметры login и password (режимы {@link AuthModes}). Ответ -
 * страница, которую записало действие, или XML-документ data с результатом действия
 * (status="ok") либо с текстом ошибки (status="error").
 */
public class ActionServlet
	extends HttpServlet
{
	private static final Logger log = LogManager.getLogger();

	private final ActionHandler actionHandler = new ActionHandler();

	@Override
	protected void service( HttpServletRequest request, HttpServletResponse response )
		throws IOException
	{
		// This must come before any getParameter call, or the body is decoded in another charset.
		request.setCharacterEncoding( "UTF-8" );
		Setup setup = Setup.getSetup();
		HttpSession session = request.getSession();
		Element rootNode = newData();

		try
		{
			String login = request.getParameter( "login" );
			if( login != null )
			{
				Contract loggedIn = login( request );
				// A new session id is issued after login, so an id issued before login does not
				// carry the signed-in contract.
				request.changeSessionId();
				// A failed login stores null, which removes any earlier contract from the session.
				session.setAttribute( "contract_current", loggedIn );
			}
			Contract contract = (Contract)session.getAttribute( "contract_current" );
			if( contract == null )
			{
				response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
				throw new BGMessageException( "Неверный логин или пароль" );
			}

			Class<? extends AbstractAction> actionClass = findAction( getModuleId( request ), request.getParameter( "action" ) );
			if( actionClass == null )
			{
				response.setStatus( HttpServletResponse.SC_NOT_FOUND );
				throw new BGMessageException( "Действие " + request.getParameter( "action" ) + " не найдено" );
			}

			actionHandler.handle( actionClass, null, setup, null, rootNode, request, response, getServletContext(), contract.getId(), 0 );
			// This is reached only if handle returns; any exception leads to the error branch
			// instead.
			rootNode.setAttribute( "status", "ok" );
		}
		catch( Exception e )
		{
			// A BGMessageException carries text meant for the user, so it is shown but not logged.
			if( !(e instanceof BGMessageException) )
			{
				log.error( e.getMessage(), e );
			}
			rootNode.setAttribute( "status", "error" );
			XMLUtils.createElement( rootNode, "message" ).setTextContent( e.getMessage() );
		}

		// страницу действие уже записало в ответ
		if( request.getAttribute( "contentType" ) != ActionResultContentType.binary )
		{
			write( rootNode.getOwnerDocument(), response );
		}
	}

	/**
	 * Договор, вошедший с параметрами запроса login, password и midAuth ({@link WebApi#login()}),
	 * или null.
	 */
	private Contract login( HttpServletRequest request )
		throws Exception
	{
		WebApi webApi = new WebApi( request );
		// без пароля вход не выполняется: WebApi.login не проверяет его отсутствие
		if( request.getParameter( "password" ) != null )
		{
			webApi.login();
		}
		// contractId stays null when login was not run or did not succeed.
		Integer contractId = (Integer)webApi.getDataMap().get( "contractId" );
		if( contractId == null )
		{
			return null;
		}
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try
		{
			return ContractDao.getContract( con, contractId );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Код модуля запроса: параметр mid, иначе путь /m&lt;код&gt;, иначе 0 - ядро.
	 */
	private static int getModuleId( HttpServletRequest request )
	{
		// For "/m12/x", split gives ["", "m12", "x"], so index 1 holds "m12" and the module is 12.
		String[] paths = request.getPathInfo() != null ? request.getPathInfo().split( "/" ) : new String[0];
		int mid = paths.length > 1 && paths[1].matches( "^m\\d+$" ) ? Utils.parseInt( paths[1].substring( 1 ), 0 ) : 0;
		// The mid parameter is tried first, with the path value as its default.
		return Utils.parseInt( request.getParameter( "mid" ), mid );
	}

	/**
	 * Класс действия "Action" + action из пунктов web-меню модуля moduleId или null.
	 */
	private static Class<? extends AbstractAction> findAction( int moduleId, String action )
		throws ClassNotFoundException
	{
		BGModule module = ModuleCache.getInstance().getModule( moduleId );
		Element extension = module != null && module.getInstalledModule() != null
			? module.getInstalledModule().getServerExtensionMap().get( WebMenu.class.getName() ) : null;
		// No module, no installed module, no web menu, or a blank action all mean no action.
		if( extension == null || Utils.isBlankString( action ) )
		{
			return null;
		}
		for( Element item : XMLUtils.selectElements( extension, "item" ) )
		{
			String className = item.getAttribute( "action" );
			// The match is on the class name suffix: action "Balance" finds "a.b.ActionBalance",
			// and the first matching item wins.
			if( className.endsWith( ".Action" + action ) )
			{
				// If the class is not an AbstractAction, asSubclass throws ClassCastException,
				// which service reports as an error.
				return Class.forName( className ).asSubclass( AbstractAction.class );
			}
		}
		return null;
	}

	/**
	 * Корень data нового документа ответа.
	 */
	public static Element newData()
		throws IOException
	{
		try
		{
			return XMLUtils.createElement( XMLUtils.newDocument(), "data" );
		}
		catch( Exception e )
		{
			// The exception is wrapped so that service only has to handle IOException.
			throw new IOException( e );
		}
	}

	/**
	 * Документ ответа текстом XML в UTF-8.
	 */
	public static void write( Document document, HttpServletResponse response )
		throws IOException
	{
		// The content type is set before getWriter so that the writer uses UTF-8.
		response.setContentType( "text/xml; charset=UTF-8" );
		try
		{
			response.getWriter().write( XMLUtils.toString( document ) );
		}
		catch( TransformerException e )
		{
			throw new IOException( e );
		}
	}
}
