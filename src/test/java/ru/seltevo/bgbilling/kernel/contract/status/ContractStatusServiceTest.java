/*
 * Checks contract status changes against the test server: an immediate change, a change dated
 * later that waits as a future task, and a change dated later with no task that is kept in the
 * stored periods. After each change it reads back the status title, and it also checks the future
 * task row, the status log and the period rows. The status, date and title helpers build the
 * request beans and read the result, and runFutureTask starts a worker and waits for the task to
 * leave its waiting state.
 */
package ru.seltevo.bgbilling.kernel.contract.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.worker.BGFutureTaskWorker;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;

public class ContractStatusServiceTest
{
	static final LocalDate TODAY = LocalDate.now();

	public static ContractStatus status( int status, LocalDate from, LocalDate to )
	{
		// The comment is "c" plus the status code, so status 2 gets "c2", which the client status
		// log test expects in its comment column.
		return new ContractStatus().setStatus( status ).setDateFrom( date( from ) ).setDateTo( date( to ) ).setComment( "c" + status );
	}

	public static Date date( LocalDate date )
	{
		// A null date stays null, so a status built with no end date is stored with an empty
		// date2, which the period query shows as "-".
		return date != null ? TimeUtils.convertLocalDateToTimestamp( date ) : null;
	}

	static String title( int contractId )
		throws Exception
	{
		// The title is the text of the status field in the contract object of the contract info
		// JSON, for example "Активен" for a new contract.
		return TestServer.admin( ContractService.class ).contractInfoGet( contractId ).getJSONObject( "contract" ).getString( "status" );
	}

	/** Runs the program's future task worker until the task is no longer waiting. */
	static void runFutureTask( int taskId )
		throws Exception
	{
		BGFutureTaskWorker worker = new BGFutureTaskWorker();
		worker.start();
		try
		{
			// Polls at most 100 times at 100 ms, about ten seconds in all, while the task still
			// has task_status 1; the test then expects status 2 once the task has run.
			for( int i = 0; i < 100 && TestServer.query( "SELECT id FROM task_future WHERE id=? AND task_status=1", taskId ).size() > 0; i++ )
			{
				Thread.sleep( 100 );
			}
		}
		finally
		{
			// The worker is interrupted in finally, so it is stopped even when a query in the loop
			// throws.
			worker.interrupt();
		}
	}

	@Test
	public void statusChange()
		throws Exception
	{
		ContractStatusService service = TestServer.admin( ContractStatusService.class );
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "S-status" );
		// A new contract starts as "Активен", which the log stores as status 0.
		assertEquals( "Активен", title( contractId ) );

		service.contractStatusChange( contractId, status( 1, TODAY, null ), true, true );
		assertEquals( "Приостановлен", title( contractId ) );

		// a change from a later day waits for it as a task
		LocalDate later = TODAY.plusDays( 5 );
		service.contractStatusChange( contractId, status( 2, later, null ), true, true );
		assertEquals( "Приостановлен", title( contractId ) );
		// start_time is cast to text so it can be compared with a string; subList(1, 4) skips the
		// id and checks start time, task_status and create_user_id.
		List<List<Object>> tasks = TestServer.query( "SELECT id, CAST(start_time AS CHAR), task_status, create_user_id FROM task_future WHERE entity_id=? AND type='CONTRACT_STATUS'", contractId );
		assertEquals( 1, tasks.size() );
		// The task starts at midnight of the later day, waits with task_status 1 and is owned by
		// user 1.
		assertEquals( List.of( later + " 00:00:00", 1, 1 ), tasks.get( 0 ).subList( 1, 4 ) );

		// its day comes
		int taskId = (Integer)tasks.get( 0 ).get( 0 );
		// Moves the start a minute into the past and replaces the later date in the task data with
		// today, so the worker picks the task up now and the new period starts today.
		TestServer.sql( "UPDATE task_future SET start_time=NOW() - INTERVAL 1 MINUTE, data=REPLACE(data, ?, ?) WHERE id=?", later.toString(), TODAY.toString(), taskId );
		runFutureTask( taskId );
		assertEquals( List.of( List.of( 2 ) ), TestServer.query( "SELECT task_status FROM task_future WHERE id=?", taskId ) );
		assertEquals( "Закрыт", title( contractId ) );
		// The log holds one row for each status, 0, 1 and 2 in that order, all with uid 1.
		assertEquals( List.of( List.of( 0, 1 ), List.of( 1, 1 ), List.of( 2, 1 ) ),
					  TestServer.query( "SELECT status, uid FROM contract_status_log WHERE cid=? ORDER BY id", contractId ) );

		// a change with no task from a later day waits in the periods
		service.contractStatusChange( contractId, status( 1, later, TODAY.plusDays( 9 ) ), false, true );
		assertEquals( "Закрыт", title( contractId ) );
		assertEquals( List.of( List.of( "2 " + TODAY + " " + later.minusDays( 1 ) ), List.of( "1 " + later + " " + TODAY.plusDays( 9 ) ),
							   List.of( "2 " + TODAY.plusDays( 10 ) + " -" ) ),
					  TestServer.query( "SELECT CONCAT(status, ' ', date1, ' ', IFNULL(date2, '-')) FROM contract_status WHERE cid=? ORDER BY date1", contractId ) );

		// A period that ends before it starts, here today + 5 to today, is rejected with the
		// server's message about a wrong period.
		assertEquals( "Некорректно указан период!",
					  ContractServiceTest.fault( () -> service.contractStatusChange( contractId, status( 0, later, TODAY ), true, true ) ) );
	}
}
