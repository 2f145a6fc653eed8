/*
 * Servlet that runs one client XML action per request. It authenticates the caller and pushes a
 * new ServerContext for that user and module. It then finds the action class by name, creates it
 * and runs it against the shared root element, and commits. The context is destroyed and popped in
 * finally. The document is written after that, so a failing action still yields an XML response
 * that carries the status and the message.
 */
package seltevo.billing.server;

import static ru.seltevo.bgbilling.kernel.container.web.action.ActionServlet.newData;
import static ru.seltevo.bgbilling.kernel.container.web.action.ActionServlet.write;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.ws.server.DynamicJaxWsHandler;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * XML-действия клиента: запрос с параметрами "module" и "action" выполняет действие
 * seltevo.billing.server.&lt;module&gt;.action.Action&lt;action&gt; ({@link ActionBase}) от
 * пользователя, вошедшего по HTTP Basic, в своём {@link ServerContext} модуля "mid". Ответ -
 * документ с корнем "data": при успехе изменения фиксируются и корень получает status="ok", при
 * исключении они откатываются, а корень - status="error" и текст сообщения.
 */
public class ActionServlet
	extends HttpServlet
{
	private static final Logger log = LogManager.getLogger();

	@Override
	protected void service( HttpServletRequest request, HttpServletResponse response )
		throws IOException
	{
		int userId = DynamicJaxWsHandler.authenticate( request );
		if( userId < 0 )
		{
			// A negative user id means authentication failed, and this header asks the client for
			// Basic credentials.
			response.setHeader( "WWW-Authenticate", "Basic realm=\"billing\"" );
			response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
			return;
		}

		Element rootNode = newData();

		// A missing or non-numeric mid gives module 0.
		ServerContext context = new ServerContext( Setup.getSetup(), Utils.parseInt( request.getParameter( "mid" ), 0 ), userId );
		// push returns the context that was current before, and pop restores it in finally.
		ThreadContext parentContext = ServerContext.push( context );
		try
		{
			ActionBase action = newAction( request.getParameter( "module" ), request.getParameter( "action" ) );
			action.init( context, request.getParameterMap(), rootNode );
			action.doAction();
			// Commit is reached only when doAction returns normally. Status "ok" is set only if
			// the action has not already set a status.
			context.commit();
			if( !rootNode.hasAttribute( "status" ) )
			{
				rootNode.setAttribute( "status", "ok" );
			}
		}
		catch( Exception e )
		{
			// BGMessageException and BGIllegalArgumentException go to the client without a log
			// entry, while any other exception is logged with its stack trace.
			if( !(e instanceof BGMessageException || e instanceof BGIllegalArgumentException) )
			{
				log.error( e.getMessage(), e );
			}
			rootNode.setAttribute( "status", "error" );
			// Setting the text content replaces any child elements the action had already added,
			// so no partial result is returned.
			rootNode.setTextContent( e.getMessage() != null ? e.getMessage() : e.toString() );
		}
		finally
		{
			// Runs on every path once the context has been pushed, whether the action succeeded or
			// failed.
			context.destroy();
			ServerContext.pop( context, parentContext );
		}

		write( rootNode.getOwnerDocument(), response );
	}

	/**
	 * Действие action модуля module, например "contract" и "WrapContract" -
	 * seltevo.billing.server.contract.action.ActionWrapContract.
	 */
	private static ActionBase newAction( String module, String action )
		throws Exception
	{
		// Only word characters are allowed, with dots between module segments. For example, module
		// "contract" with action "WrapContract" passes, while "../x" or a missing name is
		// rejected.
		if( module == null || action == null || !module.matches( "\\w+(\\.\\w+)*" ) || !action.matches( "\\w+" ) )
		{
			throw new BGMessageException( "Не указано действие" );
		}
		Class<?> clazz;
		try
		{
			clazz = Class.forName( "seltevo.billing.server." + module + ".action.Action" + action );
		}
		catch( ClassNotFoundException e )
		{
			clazz = null;
		}
		// A class that exists but does not extend ActionBase is reported exactly like a missing
		// class.
		if( clazz == null || !ActionBase.class.isAssignableFrom( clazz ) )
		{
			throw new BGMessageException( "Действие " + module + "." + action + " не найдено" );
		}
		// The class needs a public no-argument constructor. Otherwise reflection throws, and
		// service turns the exception into an error response.
		return (ActionBase)clazz.getConstructor().newInstance();
	}
}
