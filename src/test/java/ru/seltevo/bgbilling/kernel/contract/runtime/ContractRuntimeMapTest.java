/*
 * Checks that a ContractRuntime taken from a ContractRuntimeMap follows later changes made through
 * the contract and status services. The same object read before the changes shows the new title,
 * labels and status, with no new lookup. The helpers borrow a pooled connection only for the
 * lookup and render each status period as "status from to" text, so a whole timeline compares as
 * one list.
 */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.ContractStatusServiceTest;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.test.TestServer;

public class ContractRuntimeMapTest
{
	static ContractRuntime runtime( ContractRuntimeMap map, int contractId )
		throws Exception
	{
		// Try-with-resources returns the connection to the pool once the runtime has been read.
		try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
		{
			return map.getContractRuntime( con, contractId );
		}
	}

	static List<String> statuses( ContractRuntime runtime )
	{
		// A timeTo of 0 marks an open period and is shown as "-".
		return runtime.contractStatuses.items.stream().map( i -> item( i.status, day( i.timeFrom ), i.timeTo == 0 ? null : day( i.timeTo ) ) ).toList();
	}

	static LocalDate day( long time )
	{
		// Uses the system time zone so that the shown days line up with the LocalDate values the
		// tests start from.
		return Instant.ofEpochMilli( time ).atZone( ZoneId.systemDefault() ).toLocalDate();
	}

	static String item( int status, LocalDate from, LocalDate to )
	{
		return status + " " + from + " " + (to != null ? to : "-");
	}

	@Test
	public void followsContracts()
		throws Exception
	{
		ContractService contracts = TestServer.admin( ContractService.class );
		ContractStatusService statuses = TestServer.admin( ContractStatusService.class );
		int contractId = ContractServiceTest.create( contracts, "R-runtime" );
		ContractRuntime runtime = runtime( ContractRuntimeMap.getInstance(), contractId );
		assertEquals( "R-runtime", runtime.contractTitle );
		assertEquals( 0, runtime.contractStatus );

		contracts.contractUpdate( contractId, contracts.contractGet( contractId ).setTitle( "R-renamed" ).setGroups( 1 ) );
		statuses.contractStatusChange( contractId, ContractStatusServiceTest.status( 1, LocalDate.now(), null ), false, true );
		// The runtime read before the update now shows the new title, labels and status without
		// being fetched again.
		assertEquals( "R-renamed", runtime.contractTitle );
		assertEquals( List.of( 2 ), runtime.contractLabelIds );
		assertEquals( 1, runtime.contractStatus );
	}

	@Test
	public void keepsStatusPeriodsFromItsDate()
		throws Exception
	{
		LocalDate today = LocalDate.now();
		ContractStatusService statuses = TestServer.admin( ContractStatusService.class );
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "R-periods" );
		// A separate map built from today's date, so periods are kept from today on.
		ContractRuntime runtime = runtime( new ContractRuntimeMap( ContractStatusServiceTest.date( today ), true, false ), contractId );
		assertEquals( List.of( item( 0, today, null ) ), statuses( runtime ) );

		// Status 1 on days +2 to +4 splits the open status 0 period into three parts. If today is
		// the 10th, they are 0 from 10 to 11, 1 from 12 to 14, and 0 from 15 on. The current
		// status stays 0 because today falls in the first part.
		statuses.contractStatusChange( contractId, ContractStatusServiceTest.status( 1, today.plusDays( 2 ), today.plusDays( 4 ) ), false, true );
		assertEquals( List.of( item( 0, today, today.plusDays( 1 ) ), item( 1, today.plusDays( 2 ), today.plusDays( 4 ) ), item( 0, today.plusDays( 5 ), null ) ),
					  statuses( runtime ) );
		assertEquals( 0, runtime.contractStatus );
	}
}
