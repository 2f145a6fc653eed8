/*
 * Stores five contract-status future tasks for a new contract through BGFutureTaskDao, checks
 * which ones the DAO leaves waiting or cancelled, then shortens the worker period and waits for
 * the due ones to be published. An event listener added at the start collects the ids of every
 * published BGFutureTaskEvent, and the test compares the order in which its own ids first appear.
 * The finally block restores the period and cancels whatever is still waiting, so tasks of this
 * contract are not published by later runs.
 */
package ru.seltevo.bgbilling.kernel.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;
import static ru.seltevo.bgbilling.kernel.task.SchedulerTest.await;
import static ru.seltevo.bgbilling.kernel.task.SchedulerTest.con;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BGFutureTaskEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.common.model.Id;

/**
 * Future tasks stored by BGFutureTaskDao, published by the server's BGFutureTaskWorker at their date
 * as BGFutureTaskEvent, whose listeners run them. While the test waits for the worker, its period is
 * one second.
 */
public class BGFutureTaskTest
{
	/**
	 * Builds a waiting CONTRACT_STATUS task of module 0 for the contract. Its JSON data asks for
	 * status 3 from today. Only the start time differs between the tasks the test makes.
	 */
	static BGFutureTask task( int contractId, LocalDateTime start )
	{
		return new BGFutureTask().setStartTime( start ).setModuleId( 0 ).setType( BGFutureTaskType.CONTRACT_STATUS )
			.setStatus( BGFutureTaskStatus.WAITING ).setEntityType( BGEntityType.CONTRACT ).setEntityId( contractId )
			.setData( new JSONObject().put( "contractId", contractId ).put( "status", 3 ).put( "dateFrom", LocalDate.now().toString() ).toString() )
			.setCreateTime( LocalDateTime.now() ).setCreateUserId( 1 );
	}

	/**
	 * Returns the ids of this contract's module-0 CONTRACT_STATUS tasks with the given status, in
	 * the order the DAO lists them. The assertions below show that order follows start time: in
	 * the CANCEL list, cancelled (two hours earlier) comes before replaced.
	 */
	static List<Integer> list( BGFutureTaskDao dao, int contractId, BGFutureTaskStatus status )
		throws Exception
	{
		return dao.list( 0, BGFutureTaskType.CONTRACT_STATUS, BGEntityType.CONTRACT, contractId, status ).stream().map( Id::getId ).toList();
	}

	@Test
	public void futureTasks()
		throws Exception
	{
		int contractId = PaymentServiceTest.contract( "future tasks" );
		List<Integer> published = new CopyOnWriteArrayList<>();
		// The listener also receives events for tasks of other tests, so the check below filters
		// by this test's ids. The list is copy-on-write because the worker adds to it while the
		// test thread reads it.
		EventProcessor.getInstance().addListener( ( event, ctx ) -> published.add( event.getFutureTask().getId() ), BGFutureTaskEvent.class );

		LocalDateTime hourAgo = LocalDateTime.now().minusHours( 1 ).truncatedTo( ChronoUnit.SECONDS );
		// replaced and later get the same start time and contract, so storing later cancels
		// replaced.
		BGFutureTask replaced = task( contractId, hourAgo );
		BGFutureTask later = task( contractId, hourAgo );
		BGFutureTask earlier = task( contractId, hourAgo.minusHours( 1 ) );
		BGFutureTask cancelled = task( contractId, hourAgo.minusHours( 2 ) );
		// A day ahead, so it stays waiting and is never published during the test.
		BGFutureTask tomorrow = task( contractId, hourAgo.plusDays( 1 ) );
		try( Connection con = con() )
		{
			BGFutureTaskDao dao = new BGFutureTaskDao( con );
			for( BGFutureTask task : List.of( replaced, later, earlier, cancelled, tomorrow ) )
			{
				dao.update( task );
			}
			// Cancelled explicitly after being stored; it must end up neither waiting nor
			// published.
			dao.cancel( BGFutureTaskType.CONTRACT_STATUS, cancelled.getId() );
			con.commit();
			// новая задача на то же время и договор отменяет прежнюю
			assertEquals( List.of( cancelled.getId(), replaced.getId() ), list( dao, contractId, BGFutureTaskStatus.CANCEL ) );
			// Waiting tasks in start order: earlier (one hour before hourAgo), later (hourAgo),
			// tomorrow.
			assertEquals( List.of( earlier.getId(), later.getId(), tomorrow.getId() ), list( dao, contractId, BGFutureTaskStatus.WAITING ) );
		}

		// A one-second period lets the worker reach the two due tasks within await's limit.
		setting( "task.future.worker.period", "1" );
		try
		{
			await( () -> published.containsAll( List.of( earlier.getId(), later.getId() ) ) );
			List<Integer> ids = List.of( replaced.getId(), later.getId(), earlier.getId(), cancelled.getId(), tomorrow.getId() );
			// distinct() keeps only the first publication of each id, so this checks publishing
			// order (earlier before later), and that replaced, cancelled and tomorrow were never
			// published.
			assertEquals( List.of( earlier.getId(), later.getId() ), published.stream().filter( ids::contains ).distinct().toList() );
		}
		finally
		{
			setting( "task.future.worker.period", null );
			try( Connection con = con() )
			{
				BGFutureTaskDao dao = new BGFutureTaskDao( con );
				// Cancels every task of this contract still waiting, at least tomorrow, so the
				// worker does not publish it once the period is restored.
				dao.cancel( BGFutureTaskType.CONTRACT_STATUS, list( dao, contractId, BGFutureTaskStatus.WAITING ) );
				con.commit();
			}
		}
	}
}
