package ru.seltevo.bgbilling.kernel.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * Reserves of number resources: a reserve goes into the resource's last use unless a contract uses
 * the resource with no reserve.
 */
public class NumberResourceServiceTest
{
	private static final Timestamp UNTIL = Timestamp.valueOf( "2030-05-01 12:00:00" );

	/**
	 * Contract, reserve time, comment and user of each use of the resource, in order.
	 */
	private static List<List<Object>> uses( int resourceId )
		throws Exception
	{
		// A reserve added after a contract's use sorts after it, because both keys are ascending.
		return TestServer.query( "SELECT cid, date_reserve, comment, uid FROM number_resource_use WHERE resource_id=? ORDER BY date1, id", resourceId );
	}

	@Test
	public void reserves()
		throws Exception
	{
		NumberResourceService service = TestServer.admin( NumberResourceService.class );
		service.setReserveDate( 901, UNTIL, "для клиента" );
		// A second reserve of a resource with no use updates the same row's comment rather than
		// adding one.
		service.setReserveDate( 901, UNTIL, "для клиента, повторно" );
		assertEquals( List.of( Arrays.asList( 0, UNTIL, "для клиента, повторно", 1 ) ), uses( 901 ) );

		TestServer.sql( "INSERT INTO number_resource_use SET resource_id=902, cid=5, date1='2024-01-01', date2='2024-01-01'" );
		// The reserve is a new use after the contract's closed one. A null comment is stored as
		// "".
		service.setReserveDate( 902, UNTIL, null );
		assertEquals( List.of( Arrays.asList( 5, null, null, 0 ), Arrays.asList( 0, UNTIL, "", 0 ) ), uses( 902 ) );
		service.removeReserveDate( 902 );
		// Removing the reserve deletes its row; the contract's use stays.
		assertEquals( List.of( Arrays.asList( 5, null, null, 0 ) ), uses( 902 ) );

		service.setReserveDate( 902, UNTIL, "после договора" );
		service.setReserveDate( 902, UNTIL, "ещё раз" );
		// Reserving again updates the last use, so there are still two rows.
		assertEquals( 2, uses( 902 ).size() );
		service.removeReserveDate( 901 );
		assertEquals( List.of(), uses( 901 ) );

		// A resource with no use at all has nothing to remove.
		assertEquals( "Ресурс не зарезервирован", fault( () -> service.removeReserveDate( 903 ) ) );
	}

	/**
	 * A reserve of a resource that a contract uses is cleared, and the use stays.
	 */
	@Test
	public void contractReserve()
		throws Exception
	{
		NumberResourceService service = TestServer.admin( NumberResourceService.class );
		// The contract's open use itself carries the reserve.
		TestServer.sql( "INSERT INTO number_resource_use SET resource_id=904, cid=6, date1='2024-01-01', date_reserve=?, comment='бронь'", UNTIL );
		service.removeReserveDate( 904 );
		assertEquals( List.of( Arrays.asList( 6, null, null, 0 ) ), uses( 904 ) );
	}
}
