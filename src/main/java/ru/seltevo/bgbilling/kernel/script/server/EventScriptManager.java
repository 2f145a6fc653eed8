package ru.seltevo.bgbilling.kernel.script.server;

import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import bsh.Interpreter;
import bsh.TargetError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.script.server.bean.ContractScriptLogDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.server.bsh.commands.includeBGBS;
import ru.seltevo.bgbilling.kernel.script.server.dao.EventScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScript;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkDeletedEvent;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkModifiedEvent;
import ru.seltevo.bgbilling.server.util.ScriptUtils;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Связи событий со скриптами (event_script_link) как слушатели событий. При запуске сервера
 * ({@link #start(Connection)}) читает связи, а сохранённые и удалённые потом узнаёт из
 * {@link EventScriptLinkModifiedEvent} и {@link EventScriptLinkDeletedEvent}. Ключ события связи -
 * "модуль_имя класса события"; включённая связь - слушатель событий этого класса в
 * {@link EventProcessor} (и модуля, если он задан числом): выполняет класс связи
 * ({@link EventScript}), затем её скрипт BeanShell.
 * <p>
 * Скрипту доступны event (событие), setup, con (соединение обработчика событий) и utils
 * ({@link ScriptUtils} на нём); команда includeBGBS подключает библиотеку скриптов. Вывод скрипта
 * (print) и его ошибка записываются в журнал выполнения скриптов договора события
 * (log_function_process_ггггММ), если событие относится к договору.
 */
public class EventScriptManager
	extends BGLogger
{
	/**
	 * Single instance per server. The listener map and the started flag are shared by every
	 * caller.
	 */
	private static final EventScriptManager instance = new EventScriptManager();

	/**
	 * Слушатели включённых связей по кодам связей.
	 */
	private final Map<Integer, EventListener<?>> listeners = new ConcurrentHashMap<>();

	private boolean started;

	public static EventScriptManager getInstance()
	{
		return instance;
	}

	/**
	 * Читает связи на соединении con и начинает слушать события (один раз за работу сервера).
	 */
	public synchronized void start( Connection con )
		throws BGException
	{
		if( started )
		{
			return;
		}
		// Set before registering and reading, so a failed read still counts as started, and a
		// second call will not retry.
		started = true;
		// Registered before the links are read, so a link saved meanwhile is not lost. Its put
		// waits for this lock, and a repeated put only rebuilds the listener.
		EventProcessor.getInstance().addListener( ( event, ctx ) -> put( event.getLink() ), EventScriptLinkModifiedEvent.class );
		EventProcessor.getInstance().addListener( ( event, ctx ) -> remove( event.getId() ), EventScriptLinkDeletedEvent.class );
		try
		{
			for( EventScriptLink link : new EventScriptLinkDao( con ).getScriptLinkList() )
			{
				put( link );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private synchronized void put( EventScriptLink link )
	{
		// Dropping the old listener first ensures a saved link never has two. A disabled link ends
		// up with none.
		remove( link.getId() );
		if( !link.isEnable() )
		{
			return;
		}
		String key = Utils.maskNull( link.getEventKey() );
		// For "1_a.b.SomeEvent" index is 1: the class is "a.b.SomeEvent" and the module is 1.
		// Class names may contain underscores.
		int index = key.indexOf( '_' );
		try
		{
			// With no underscore, Math.max keeps substring(0, 0) legal. The whole key becomes the
			// class name, and the empty module text falls back to -1.
			listen( link, DynamicClassManager.getInstance().loadClass( key.substring( index + 1 ) ).asSubclass( Event.class ),
					Utils.parseInt( key.substring( 0, Math.max( index, 0 ) ), -1 ) );
		}
		catch( ClassNotFoundException | ClassCastException e )
		{
			// Only this link is skipped; start and the remaining links go on.
			getLogger().warn( "Event script link {} \"{}\": no event class for key \"{}\"", link.getId(), link.getTitle(), key );
		}
	}

	private <E extends Event> void listen( EventScriptLink link, Class<E> eventClass, int moduleId )
	{
		EventListener<E> listener = ( event, ctx ) -> {
			// -1 matches events of every module.
			if( moduleId < 0 || moduleId == event.getModuleId() )
			{
				// The handler's context is made current for the class and script, and the previous
				// one is restored even when they throw.
				ThreadContext parent = ServerContext.push( ctx );
				try
				{
					run( link, event, ctx );
				}
				finally
				{
					ServerContext.pop( ctx, parent );
				}
			}
		};
		listeners.put( link.getId(), listener );
		EventProcessor.getInstance().addListener( listener, eventClass );
	}

	private synchronized void remove( int id )
	{
		EventListener<?> listener = listeners.remove( id );
		if( listener != null )
		{
			EventProcessor.getInstance().removeListener( listener );
		}
	}

	@SuppressWarnings( "unchecked" )
	private void run( EventScriptLink link, Event event, EventListenerContext ctx )
		throws Exception
	{
		// The class runs first. If it throws, the script does not run and nothing is written to
		// the contract log.
		DynamicClassManager.getInstance().newInstance( EventScript.class, link.getClassName() ).onEvent( event, ctx.getSetup(), ctx.getConnectionSet() );
		if( link.getScriptId() <= 0 )
		{
			return;
		}
		Connection con = ctx.getConnection();
		// The script is loaded on every event, so edits to its text apply without re-saving the
		// link.
		Function function = new FunctionManager( con ).getFunctionById( link.getScriptId() );
		if( function == null )
		{
			getLogger().warn( "Event script link {} \"{}\": no script {}", link.getId(), link.getTitle(), link.getScriptId() );
			return;
		}

		Date time = new Date();
		// Print output and the error text both go into this buffer, so the contract log holds
		// both.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try( PrintStream print = new PrintStream( out, true, StandardCharsets.UTF_8 );
			 ScriptUtils utils = new ScriptUtils( ctx.getSetup(), con ) )
		{
			Interpreter interpreter = new Interpreter();
			interpreter.setOut( print );
			interpreter.setErr( print );
			// Makes includeBGBS and the other commands of its package callable from the script.
			interpreter.getNameSpace().importCommands( includeBGBS.class.getPackageName() );
			interpreter.set( "event", event );
			interpreter.set( "setup", ctx.getSetup() );
			interpreter.set( "con", con );
			interpreter.set( "utils", utils );
			// The function title is the source name, so BeanShell errors point to this script.
			interpreter.eval( new StringReader( function.getScript() ), interpreter.getNameSpace(), function.getTitle() );
		}
		catch( Exception e )
		{
			// TargetError wraps an exception thrown inside the script; unwrapping it logs and
			// rethrows the script's own exception. A non-Exception target is rethrown as the
			// original e.
			Throwable error = e instanceof TargetError target ? target.getTarget() : e;
			out.writeBytes( error.toString().getBytes( StandardCharsets.UTF_8 ) );
			throw error instanceof Exception exception ? exception : e;
		}
		finally
		{
			// Written on both success and failure; events with contractId of zero or less leave no
			// log.
			if( event.getContractId() > 0 )
			{
				writeLog( event.getContractId(), function.getTitle(), out.toString( StandardCharsets.UTF_8 ), time );
			}
		}
	}

	/**
	 * Запись журнала выполнения скрипта по договору на своём соединении, чтобы она осталась и при
	 * откате изменений скрипта.
	 */
	private void writeLog( int contractId, String title, String data, Date time )
	{
		// The monthly table is chosen by the script's start time, not the time of the write.
		String tableName = ServerUtils.getMonthTableName( "log_function_process", time );
		try( Connection con = Setup.getSetup().getDBTrashOrMasterConnectionFromPool( tableName ) )
		{
			new ContractScriptLogDao( con, tableName ).writeLog( contractId, title, data, time );
			// Committed on its own connection, so the entry survives a rollback on the handler's
			// connection.
			con.commit();
		}
		catch( SQLException e )
		{
			// A failed log write is only logged and never replaces the script's own result or
			// exception.
			logError( e );
		}
	}
}
