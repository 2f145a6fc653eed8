package ru.seltevo.bgbilling.kernel.event.worker;

import java.sql.Connection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BGFutureTaskEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Фоновый поток отложенных задач: раз в "task.future.worker.period" секунд (по умолчанию 60)
 * читает задачи, время которых наступило ({@link BGFutureTaskDao#listForRun()}), и для каждой
 * публикует {@link BGFutureTaskEvent} в своём {@link ServerContext} (модуль задачи, пользователь
 * 0). Исполняют задачу слушатели события; они же фиксируют изменения и отмечают задачу
 * исполненной, незафиксированное откатывается.
 */
public class BGFutureTaskWorker
	extends Thread
{
	private static final Logger log = LogManager.getLogger();

	public BGFutureTaskWorker()
	{
		this( "BGFutureTaskWorker" );
	}

	/**
	 * Поток name, который с тем же периодом исполняет свой {@link #runTasks()}.
	 */
	protected BGFutureTaskWorker( String name )
	{
		super( name );
		// Daemon, so a running worker does not keep the JVM from exiting.
		setDaemon( true );
	}

	@Override
	public void run()
	{
		while( !isInterrupted() )
		{
			try
			{
				runTasks();
			}
			catch( InterruptedException e )
			{
				// An interrupt that reaches runTasks ends the thread instead of being logged as an
				// ordinary error.
				return;
			}
			catch( Exception e )
			{
				log.error( e.getMessage(), e );
			}
			// пауза и после ошибки, чтобы не повторять сразу (например, пока БД недоступна)
			try
			{
				// период перечитывается каждую секунду, так что его изменение действует сразу
				for( long slept = 0; slept < Setup.getSetup().getInt( "task.future.worker.period", 60 ) * 1000L; slept += 1000 )
				{
					sleep( 1000 );
				}
			}
			catch( InterruptedException e )
			{
				return;
			}
		}
	}

	protected void runTasks()
		throws Exception
	{
		Setup setup = Setup.getSetup();
		List<BGFutureTask> tasks;
		// The connection is closed before any event is published, so it is not held while
		// listeners run.
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			tasks = new BGFutureTaskDao( con ).listForRun();
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}

		for( BGFutureTask task : tasks )
		{
			// The caller's context is saved and then restored after each task, so every task runs
			// in a fresh context for its own module. Destroying that context first keeps one
			// task's state from leaking into the next.
			ThreadContext parentContext = ThreadContext.get();
			ServerContext context = new ServerContext( setup, task.getModuleId(), 0 );
			try
			{
				ThreadContext.set( context );
				EventProcessor.getInstance().publish( new BGFutureTaskEvent( task ) );
			}
			finally
			{
				context.destroy();
				ThreadContext.set( parentContext );
			}
		}
	}
}
