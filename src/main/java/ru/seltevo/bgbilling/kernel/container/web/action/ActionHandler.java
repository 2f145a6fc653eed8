/*
 * Runs one operation of a web action class for a request. handle settles the operation name (the
 * request parameter wins, and a blank name means execute), delegates to handleImpl, and turns
 * instantiation, lookup, naming, JAXB and invocation failures into BGException. A
 * BGMessageException thrown by the operation itself is passed through unwrapped. handleImpl works
 * out the module id, creates the action with its no-arg constructor, builds an ActionContext over
 * a new ConnectionSet, injects the context objects into the action and installs the context as the
 * thread context. It then runs postConstruct, the operation and a commit. Cleanup always follows:
 * preDestroy, removal of the MDC keys, destroying the context and restoring the previous thread
 * context.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.MDC;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.AbstractManagedBeanInfoManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Выполнение операций действий.
 */
public class ActionHandler
        extends AbstractManagedBeanInfoManager<ActionInfo, AbstractAction>
{
    private static final Logger logger = LogManager.getLogger();

    @Override
    protected ActionInfo newManagedBeanInfo( Class<? extends AbstractAction> clazz )
    {
        // Called by the base manager to build the info object for an action class.
        return new ActionInfo( clazz );
    }

    /**
     * Обработка конкретной операции: создаёт объект требуемого класса
     * действия и запускает обработку операции.
     * 
     * @param clazz
     * @param operation
     * @param setup
     * @param webMode
     * @param rootNode
     * @param request
     * @param response
     * @param servletContext
     * @param contractId
     * @param userId
     * @throws Exception
     */
    public void handle( Class<? extends AbstractAction> clazz, String operation, Setup setup, Object webMode, Element rootNode, HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext, int contractId, int userId )
                                        throws Exception
    {
        String parameterOperation = request.getParameter( "operation" );
        if( parameterOperation != null )
        {
            operation = parameterOperation;
        }
        if( Utils.isBlankString( operation ) )
        {
            operation = "execute";
        }

        // Stores the resolved operation name on the request for later use during processing.
        request.setAttribute( "operation", operation );

        try
        {
            handleImpl( clazz, operation, setup, webMode, rootNode, request, response, servletContext, contractId, userId );
        }
        catch( InstantiationException e )
        {
            logger.error( "Exception in " + clazz.getName() + ":" + operation );
            throw new BGException( "Ошибка инициализации действия", e );
        }
        catch( NoSuchMethodException e )
        {
            logger.error( "Exception in " + clazz.getName() + ":" + operation );
            throw new BGException( "Операция " + operation + " не найдена", e );
        }
        catch( InvocationTargetException e )
        {
            // The user-facing message is unwrapped from the reflective call's wrapper so its text
            // reaches the caller unchanged. Any other cause is logged and wrapped in a generic
            // BGException.
            if( e.getCause() instanceof BGMessageException )
                throw (BGMessageException)e.getCause();
            logger.error( "Exception in " + clazz.getName() + ":" + operation );
            throw new BGException( "Произошла ошибка", e.getCause() );
        }
        catch( NamingException e )
        {
            logger.error( "Exception in " + clazz.getName() + ":" + operation );
            throw new BGException( "Произошла ошибка", e );
        }
        catch( JAXBException e )
        {
            logger.error( "Exception in " + clazz.getName() + ":" + operation );
            throw new BGException( "Произошла ошибка", e );
        }
    }

    private void handleImpl( Class<? extends AbstractAction> clazz, String operation, Setup setup, Object webMode, Element rootNode, HttpServletRequest request,
                             HttpServletResponse response, ServletContext servletContext, int contractId, int userId )
                                            throws Exception
    {
        ActionRequest req = new ActionRequest( request );

        int mid = 0;
        String pathInfo = request.getPathInfo();
        if( pathInfo != null )
        {
            // A path like "/m12/pay" splits into "", "m12" and "pay", and "m12" matches, so mid is
            // 12. Any other second segment leaves mid at 0.
            String[] paths = pathInfo.split( "/" );
            if( paths.length > 1 && paths[1].matches( "^m\\d+$" ) )
                mid = Utils.parseInt( paths[1].substring( 1 ), mid );
        }

        // An explicit "mid" request parameter overrides the module id taken from the path.
        int moduleId = req.getInt( "mid", mid );

        // The caller's thread context is kept so that it can be restored in the outer finally,
        // even if the operation fails.
        ThreadContext parentContext = ThreadContext.get();
        // The action is created before the try, so if its constructor fails there is no context to
        // destroy.
        AbstractAction action = clazz.getConstructor().newInstance();
        ActionContext context = null;
        try
        {
            ActionInfo instance = getManagedBeanInfo( clazz );
            Method method = instance.getMethod( operation );

            context = new ActionContext( setup, ConnectionSet.newInstance( setup, false ), moduleId, userId, request, response, servletContext, webMode, rootNode, instance );
            context.init();

            // All fields are injected before postConstruct and the operation run, so both can use
            // the request, connection and settings.
            action.context = context;
            action.req = req;
            action.con = context.getConnection();
            action.connectionSet = context.getConnectionSet();
            action.userId = userId;
            action.moduleId = moduleId;
            action.contractId = contractId;
            action.setup = setup;
            action.moduleSetup = context.getModuleSetup();

            ThreadContext.set( context );

            try
            {
                MDC.put( "userId", String.valueOf( userId ) );
                MDC.put( "moduleId", String.valueOf( moduleId ) );
                MDC.put( "contractId", String.valueOf( contractId ) );

                // подготовить действие перед выполнением
                instance.postConstruct( context, moduleId, action );

                // выполнить операцию
                instance.invoke( rootNode, action, method );
                // The commit runs only if the operation returns normally; an exception skips it.
                context.commit();
            }
            finally
            {
                // preDestroy runs even when the operation or commit throws. The MDC keys are
                // removed so that later log lines on this thread do not carry this request's ids.
                instance.preDestroy( action );

                MDC.remove( "userId" );
                MDC.remove( "moduleId" );
                MDC.remove( "contractId" );
            }
        }
        finally
        {
            // context is still null only if a failure happened before the ActionContext was
            // constructed and assigned.
            if( context != null )
                context.destroy();
            ThreadContext.set( parentContext );
        }
    }

}
