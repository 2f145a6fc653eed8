/*
 * Holds the helpers shared by the scheduler tests: pooled connections, builders for packages and
 * their dependent tasks, readers of the task log and the running-task queue, and a polling wait.
 * The tests that depend on the server's scheduler set task.scheduler.period to one second and
 * clear it in finally. They detect runs through RecordTask.runs, a static list that is shared by
 * all tests and keeps "params@module" entries. Each check therefore filters on its own params.
 * schedule tests TaskData's time masks without any server.
 */
package ru.seltevo.bgbilling.kernel.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskData;
import ru.seltevo.bgbilling.kernel.task.server.dao.SchedulerDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Packages stored by SchedulerDao and started by the server's scheduler at their time, and the run
 * queue of RunTaskDataManager that the scheduler runs. While a test waits for the scheduler, its
 * period is one second.
 */
public class SchedulerTest
{
	/**
	 * Class name of RecordTask, used as the className of the dependent tasks that should really
	 * run.
	 */
	static final String TASK = RecordTask.class.getName();

	/**
	 * Callers close the connection with try-with-resources and call commit themselves after
	 * writing.
	 */
	public static Connection con()
		throws Exception
	{
		TestServer.port();
		return Setup.getSetup().getDBConnectionFromPool();
	}

	static DependentTask task( String className, int moduleId, String params )
	{
		return new DependentTask().setClassName( className ).setModuleId( moduleId ).setParams( params );
	}

	/**
	 * The tasks are copied into an ArrayList because List.of is unmodifiable and the package's
	 * list may be changed after it is built.
	 */
	static PackageTaskData pack( TaskStatus status, Period period, long min, DependentTask... tasks )
	{
		return new PackageTaskData().setTaskStatus( status ).setPeriod( period ).setMin( min ).setComment( "test" )
			.setDependentTasks( new ArrayList<>( List.of( tasks ) ) );
	}

	/**
	 * The returned id is read from data after addTask, which sets it on the object it stores.
	 */
	static int add( PackageTaskData data )
		throws Exception
	{
		try( Connection con = con() )
		{
			new SchedulerDao( con ).addTask( data );
			con.commit();
		}
		return data.getId();
	}

	/**
	 * getTaskLog fills the SearchResult passed in; only its list is returned.
	 */
	static List<SchedulerTaskLog> log( int taskId )
		throws Exception
	{
		SearchResult<SchedulerTaskLog> result = new SearchResult<>();
		try( Connection con = con() )
		{
			new SchedulerDao( con ).getTaskLog( taskId, result );
		}
		return result.getList();
	}

	/**
	 * RecordTask descriptions read "Запись params", and the package entries start with "[#id]".
	 * The tests match on these prefixes.
	 */
	static List<String> queue()
		throws Exception
	{
		try( Connection con = con() )
		{
			return new SchedulerDao( con ).getRunningTaskList().stream().map( RunningTask::getDescription ).toList();
		}
	}

	static boolean ran( String params )
	{
		// Only runs in module 0 count: a task with params "x" in module 99 records "x@99" and is
		// not matched here.
		return RecordTask.runs.contains( params + "@0" );
	}

	interface Condition
	{
		boolean test()
			throws Exception;
	}

	/** Waits up to 15 seconds for the condition. */
	static void await( Condition condition )
		throws Exception
	{
		// Polls every 100 ms at most 150 times. The check after the loop makes a timeout fail the
		// test instead of returning quietly.
		for( int i = 0; i < 150 && !condition.test(); i++ )
		{
			Thread.sleep( 100 );
		}
		assertTrue( condition.test() );
	}

	@Test
	public void schedule()
	{
		// The arguments of TaskData appear here as month, day of month, day of week, hour and
		// minute masks. A zero mask matches any value, as the all-zero case shows.
		LocalDateTime monday = LocalDateTime.of( 2025, 12, 1, 23, 30 );
		assertTrue( new TaskData( 0, 0, 0, 0, 0 ).isTime( monday ) );
		// Bit 11 is month 12, bits 0 are day 1 and Monday, bit 23 is hour 23, bit 30 is minute 30,
		// so every mask matches.
		assertTrue( new TaskData( 1 << 11, 1, 1, 1 << 23, 1L << 30 ).isTime( monday ) );
		// Minute bit 31 misses the 30th minute, and hour bit 22 on the next line misses hour 23.
		assertFalse( new TaskData( 0, 0, 0, 0, 1L << 31 ).isTime( monday ) );
		assertFalse( new TaskData( 0, 0, 0, 1 << 22, 0 ).isTime( monday ) );
		// дни недели с понедельника, дни месяца и месяцы с 1
		assertFalse( new TaskData( 0, 0, 1 << 1, 0, 0 ).isTime( monday ) );
		// Bit 6 is the seventh day counted from Monday, so it matches the day before the Monday.
		assertTrue( new TaskData( 0, 0, 1 << 6, 0, 0 ).isTime( monday.minusDays( 1 ) ) );
		// Bit 30 is day 31 and bit 59 is minute 59, both matching the last day of month 1 at 0:59.
		assertTrue( new TaskData( 0, 1 << 30, 0, 0, 1L << 59 ).isTime( LocalDateTime.of( 2025, 1, 31, 0, 59 ) ) );
		// Bit 10 is month 11, so the Monday's month 12 does not match.
		assertFalse( new TaskData( 1 << 10, 0, 0, 0, 0 ).isTime( monday ) );
	}

	@Test
	public void packages()
		throws Exception
	{
		LocalDate today = LocalDate.now();
		// Disabled, so the scheduler never starts it. The second dependent task names a class that
		// does not exist, to check how such a task is read back.
		PackageTaskData data = pack( TaskStatus.DISABLE, new Period( today, today.plusDays( 9 ) ), 1L << 59, task( TASK, 0, "a" ), task( "ru.example.NoSuchTask", 0, "b" ) )
			.setMonth( 1 << 2 ).setDay( 1 << 4 ).setDayOfWeek( 1 << 6 ).setHour( 1 << 23 ).setPriority( 2 );
		int id = add( data );
		try( Connection con = con() )
		{
			SchedulerDao dao = new SchedulerDao( con );
			// The package is found by its id among all packages the DAO returns.
			PackageTaskData read = dao.getPackageTasks( -2, false ).stream().filter( p -> p.getId() == id ).findFirst().orElseThrow();
			assertEquals( List.of( 1 << 2, 1 << 4, 1 << 6, 1 << 23, 1L << 59, 2 ),
				List.of( read.getMonth(), read.getDay(), read.getDayOfWeek(), read.getHour(), read.getMin(), read.getPriority() ) );
			assertEquals( TaskStatus.DISABLE, read.getTaskStatus() );
			assertEquals( data.getPeriod().getDateTo(), read.getPeriod().getDateTo() );
			// задача, класса которой нет, показана отключённой
			assertEquals( List.of( "Запись null", "a" ), List.of( read.getDependentTasks().get( 0 ).getTitle(), read.getDependentTasks().get( 0 ).getParams() ) );
			assertNotEquals( TaskStatus.DISABLE, read.getDependentTasks().get( 0 ).getTaskStatus() );
			assertEquals( TaskStatus.DISABLE, read.getDependentTasks().get( 1 ).getTaskStatus() );

			// Drops the missing-class task before the update. The title check two lines below then
			// counts one task.
			read.getDependentTasks().remove( 1 );
			dao.updateTask( read.setHour( 1 ) );
			// setHour(1) is bit 0, meaning hour 0, and the stored mask is read back unchanged.
			assertEquals( 1, dao.getPackageTasks( -2, false ).stream().filter( p -> p.getId() == id ).findFirst().orElseThrow().getHour() );
			assertTrue( dao.getTaskList().stream().anyMatch( t -> t.getTitle().equals( "[#" + id + "] Пакетное задание (Задач: 1)" ) ) );

			// журнал удалённого задания чистится, журнал задач не из заданий остаётся
			dao.updateTaskLog( new SchedulerTaskLog().setTaskId( id ).setTaskTitle( "deleted" ) );
			dao.updateTaskLog( new SchedulerTaskLog().setTaskId( 0 ).setTaskTitle( "kept" ) );
			dao.deleteTask( id );
			// The log written for the deleted package is removed, while the log with task id 0 is
			// kept.
			dao.deleteTaskLog();
			con.commit();
		}
		assertTrue( log( id ).isEmpty() );
		assertTrue( log( 0 ).stream().anyMatch( l -> l.getTaskId() == 0 && l.getTaskTitle().equals( "kept" ) ) );
	}

	@Test
	public void scheduledPackages()
		throws Exception
	{
		LocalDate today = LocalDate.now();
		// Takes the minute half an hour from now, e.g. 45 becomes 15. This mask will not match
		// while the test runs for under half an hour.
		int notNow = (LocalDateTime.now().getMinute() + 30) % 60;
		List<Integer> ids = new ArrayList<>();
		setting( "task.scheduler.period", "1" );
		try
		{
			// Due every minute from yesterday with no end. Among its tasks, only "first" and
			// "second" may run: one class is missing and one names module 99.
			int due = add( pack( TaskStatus.ENABLE, new Period( today.minusDays( 1 ), null ), 0, task( TASK, 0, "first" ),
				task( "ru.example.NoSuchTask", 0, "missing" ), task( TASK, 99, "no module" ), task( TASK, 0, "second" ) ) );
			// ids collects every row created, for deletion in finally.
			ids.add( due );
			ids.add( add( pack( TaskStatus.DISABLE, new Period(), 0, task( TASK, 0, "disabled" ) ) ) );
			ids.add( add( pack( TaskStatus.ENABLE, new Period( null, today.minusDays( 1 ) ), 0, task( TASK, 0, "ended" ) ) ) );
			// ENABLE like the due package, but its minute mask holds only notNow, so it stays
			// idle.
			ids.add( add( pack( TaskStatus.ENABLE, new Period(), 1L << notNow, task( TASK, 0, "not now" ) ) ) );
			// задание старого вида: класс по class_id, модуль строкой
			TestServer.sql( "INSERT INTO scheduled_class (id, class) VALUES (1, ?)", TASK );
			TestServer.sql( "INSERT INTO scheduled_tasks (class_id, module_id, params, status) VALUES (1, '0', 'legacy', 1)" );
			// The legacy row's id is read back by its params, since it was inserted with plain
			// SQL.
			ids.add( ((Number)TestServer.query( "SELECT id FROM scheduled_tasks WHERE params='legacy'" ).get( 0 ).get( 0 )).intValue() );

			LocalDateTime from = LocalDateTime.now();
			await( () -> ran( "second" ) && ran( "legacy" ) );
			// The extra three seconds give repeated or skipped tasks a chance to show up before
			// the checks.
			Thread.sleep( 3000 );
			// задачи задания по порядку, не больше раза в минуту
			List<String> runs = RecordTask.runs.stream().filter( r -> r.equals( "first@0" ) || r.equals( "second@0" ) ).toList();
			// Counts the minutes touched since the wait began. For example, from 10:00:50 to
			// 10:01:10 gives 1 + 1 = 2, the most runs allowed at one per minute.
			long minutes = ChronoUnit.MINUTES.between( from.truncatedTo( ChronoUnit.MINUTES ), LocalDateTime.now() ) + 1;
			// Each run of the package records one "first@0" and one "second@0", so pairs count the
			// runs.
			int times = runs.size() / 2;
			assertTrue( times >= 1 && times <= minutes );
			// Every run must record first before second, in pairs, with nothing else between them.
			assertEquals( Collections.nCopies( times, List.of( "first@0", "second@0" ) ).stream().flatMap( List::stream ).toList(), runs.subList( 0, 2 * times ) );
			for( String skipped : List.of( "missing", "no module", "disabled", "ended", "not now" ) )
			{
				assertFalse( RecordTask.runs.stream().anyMatch( r -> r.startsWith( skipped + "@" ) ), skipped );
			}
			// RecordTask wrote its module id 0 into the value column for the param "second", so
			// the task's own writes were committed.
			assertEquals( List.of( List.of( "0" ) ), TestServer.query( "SELECT value FROM module_config WHERE mid=-1 AND param='second'" ) );

			SchedulerTaskLog log = log( due ).get( 0 );
			// The title counts two tasks although the package was stored with four.
			assertEquals( "[#" + due + "] Пакетное задание (Задач: 2)", log.getTaskTitle() );
			assertTrue( log.getStartTime() > 0 && log.getStartTime() <= log.getFinishTime() );
			// Waits until the package has left the running-task queue, so nothing of it is still
			// running after the test.
			await( () -> queue().stream().noneMatch( d -> d.startsWith( "[#" + due + "]" ) ) );
		}
		finally
		{
			setting( "task.scheduler.period", null );
			// Deletes every package created here, including the legacy one, even when an assertion
			// failed.
			for( int id : ids )
			{
				TestServer.sql( "DELETE FROM scheduled_tasks WHERE id=?", id );
			}
		}
	}

	@Test
	public void queuedTasks()
		throws Exception
	{
		setting( "task.scheduler.period", "1" );
		try
		{
			try( Connection con = con() )
			{
				RunTaskDataManager manager = new RunTaskDataManager( con );
				// Both tasks share the queue key "q". The checks below show that only the first
				// one runs and only it is logged.
				manager.addTask( new RecordTask( "queued", "q", null ) );
				manager.addTask( new RecordTask( "queued twice", "q", null ) );
				// "fail" throws after its insert, and the later check of module_config finds no
				// row for it.
				manager.addTask( new RecordTask( "fail", null, null ) );
				// "wait" blocks on the static latch and holds the parallel key "p" while blocked.
				manager.addTask( new RecordTask( "wait", null, "p" ) );
				con.commit();
			}
			// A queue row whose data cannot be read as a task. It must still leave the queue, as
			// the check on "unreadable" below shows.
			TestServer.sql( "INSERT INTO scheduled_task_run (data, description) VALUES (?, 'unreadable')", new byte[] { 1, 2, 3 } );
			await( () -> ran( "queued" ) && ran( "fail" ) && ran( "wait" ) );

			// задача с тем же ключом параллельного исполнения ждёт исполняемую
			try( Connection con = con() )
			{
				// Has the same parallel key "p" as the still-blocked "wait" task, so it must not
				// run until that one finishes.
				new RunTaskDataManager( con ).addTask( new RecordTask( "after wait", null, "p" ) );
				con.commit();
			}
			Thread.sleep( 3000 );
			assertFalse( ran( "after wait" ) );
			// Opening the latch lets "wait" finish, which frees the key "p" for "after wait".
			RecordTask.release.countDown();
			await( () -> ran( "after wait" ) );

			await( () -> queue().stream().noneMatch( d -> d.startsWith( "Запись " ) || d.equals( "unreadable" ) ) );
			assertFalse( ran( "queued twice" ) );
			// изменения задачи фиксируются, а при ошибке откатываются
			assertEquals( List.of( List.of( "queued" ) ), TestServer.query( "SELECT param FROM module_config WHERE mid=-1 AND param IN ('queued', 'fail')" ) );
			List<String> titles = log( 0 ).stream().filter( l -> l.getTaskId() == 0 ).map( SchedulerTaskLog::getTaskTitle ).toList();
			assertTrue( titles.containsAll( List.of( "Запись queued", "Запись fail", "Запись wait", "Запись after wait" ) ) );
			assertFalse( titles.contains( "Запись queued twice" ) );
		}
		finally
		{
			// Counting down again in finally keeps the "wait" task from blocking the runner when
			// an assertion fails before the release. The latch starts at one, so extra countdowns
			// do nothing.
			RecordTask.release.countDown();
			setting( "task.scheduler.period", null );
		}
	}
}
