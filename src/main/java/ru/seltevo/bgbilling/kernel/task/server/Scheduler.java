package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.server.bean.PackageRunTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskData;
import ru.seltevo.bgbilling.kernel.task.server.dao.SchedulerDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Планировщик заданий, фоновый поток сервера: в начале каждой минуты (и раз в
 * "task.scheduler.period" секунд, по умолчанию 60) ставит в очередь запуска
 * ({@link RunTaskDataManager}) плановые задания, на минуту которых приходится их расписание
 * ({@link TaskData#isTime(LocalDateTime)}), - каждое не больше раза в минуту, - и запускает новые
 * задачи очереди, каждую в своём потоке на своём соединении. После задачи её строка убирается из
 * очереди, а запуск записывается в журнал планировщика ({@link SchedulerDao#updateTaskLog}).
 */
public class Scheduler
    extends Thread
{
    private static final Logger log = LogManager.getLogger();

    /**
     * Минута, в которую задание последний раз поставлено в очередь, по кодам заданий.
     */
    private final Map<Integer, LocalDateTime> queued = new HashMap<>();

    public Scheduler()
    {
        super( "Scheduler" );
        // As a daemon, this thread does not keep the server JVM running.
        setDaemon( true );
    }

    @Override
    public void run()
    {
        while( !isInterrupted() )
        {
            // Truncated to the minute so the schedule check and the once-per-minute guard use the
            // same key.
            LocalDateTime minute = LocalDateTime.now().truncatedTo( ChronoUnit.MINUTES );
            try
            {
                runTasks( minute );
            }
            catch( Exception e )
            {
                // A failed pass is only logged, and the loop continues with the next wake-up.
                log.error( e.getMessage(), e );
            }
            // The wait ends when the period runs out or as soon as the minute changes, so every
            // minute gets a pass. With period 60 started at 12:00:40, the thread wakes near
            // 12:01:00. With period 10 there are about six passes a minute, and the queued map
            // still limits each task to one queueing per minute.
            try
            {
                // период перечитывается каждую секунду, так что его изменение действует сразу
                for( long slept = 0; slept < Setup.getSetup().getInt( "task.scheduler.period", 60 ) * 1000L
                                     && minute.equals( LocalDateTime.now().truncatedTo( ChronoUnit.MINUTES ) ); slept += 1000 )
                {
                    sleep( 1000 );
                }
            }
            catch( InterruptedException e )
            {
                // An interrupt during sleep ends the thread.
                return;
            }
        }
    }

    private void runTasks( LocalDateTime minute )
        throws Exception
    {
        List<RunTask> tasks;
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try
        {
            RunTaskDataManager manager = new RunTaskDataManager( con );
            for( TaskData taskData : manager.getTaskDataForReload() )
            {
                // The queued map skips a task that an earlier pass already queued for this same
                // minute.
                if( taskData.isTime( minute ) && !minute.equals( queued.get( taskData.getId() ) ) )
                {
                    queued.put( taskData.getId(), minute );
                    manager.addTask( new PackageRunTask( taskData ) );
                }
            }
            // Queued rows are committed before the next tasks are fetched, so they persist even if
            // getNextTasks fails.
            con.commit();
            tasks = manager.getNextTasks();
            con.commit();
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }

        // Threads start only after the scheduling connection is closed; each task gets its own
        // connection.
        for( RunTask task : tasks )
        {
            Thread thread = new Thread( () -> runTask( task ), "RunTask-" + task.getQueueId() );
            thread.setDaemon( true );
            thread.start();
        }
    }

    /**
     * Исполняет задачу очереди и фиксирует её изменения (при ошибке - откатывает), затем убирает
     * её из очереди и записывает запуск в журнал.
     */
    private void runTask( RunTask task )
    {
        // The start time is taken before a connection is obtained, so the logged time includes
        // waiting for the pool.
        long start = System.currentTimeMillis();
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try
        {
            try
            {
                task.run( con );
                con.commit();
            }
            catch( Exception | LinkageError e )
            {
                // LinkageError is caught too, so a task whose class fails to link is still removed
                // from the queue and logged.
                log.error( "Error run task " + task.getQueueId() + " " + task.getDescription(), e );
                // The rollback drops the task's partial changes. The queue removal and the log
                // entry are then committed on the same connection.
                con.rollback();
            }
            SchedulerDao schedulerDao = new SchedulerDao( con );
            schedulerDao.deleteCurrentRunTask( task.getQueueId() );
            schedulerDao.updateTaskLog( new SchedulerTaskLog()
                .setTaskId( task instanceof PackageRunTask packageRunTask ? packageRunTask.getTaskId() : 0 )
                .setTaskTitle( task.getDescription() )
                .setStartTime( start )
                .setFinishTime( System.currentTimeMillis() ) );
            con.commit();
        }
        catch( Exception e )
        {
            // Failures in the rollback or the cleanup itself are only logged.
            log.error( e.getMessage(), e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }
}
