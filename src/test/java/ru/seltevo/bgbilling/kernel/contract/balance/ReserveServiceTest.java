/*
 * Tests the reserve service on the test server. Reserve types are created, read and deleted, and
 * reserves are added, edited and closed on one contract while the reserved sum follows each
 * change. Contracts come from PaymentServiceTest.contract, and sums are compared with
 * BalanceServiceTest.assertSum.
 */
package ru.seltevo.bgbilling.kernel.contract.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.BalanceServiceTest.assertSum;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.contract;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class ReserveServiceTest
{
	@Test
	public void reserves()
		throws Exception
	{
		ReserveService service = TestServer.admin( ReserveService.class );
		// One ReserveType object is saved twice with a new title, and the second save returns a
		// different id, so R-unused becomes a second type.
		ReserveType type = new ReserveType();
		type.setTitle( "R-order" );
		int typeId = service.reserveTypeUpdate( type );
		type.setTitle( "R-unused" );
		int unused = service.reserveTypeUpdate( type );
		assertEquals( "R-unused", service.reserveTypeGet( unused ).getTitle() );

		int contractId = contract( "R-reserve" );
		Reserve reserve = new Reserve();
		reserve.setContractId( contractId );
		reserve.setTypeId( typeId );
		reserve.setSum( new BigDecimal( "40" ) );
		// The period starts a minute ago and has no end, so the reserve counts toward the reserved
		// sum right away.
		reserve.setPeriod( new Period( new Date( System.currentTimeMillis() - 60000 ), null ) );
		int first = service.updateReserve( reserve );
		// Saving the same object again without an id adds a second reserve of 15. Only after setId
		// does a save edit the first one, to 45, so the sum is 45 + 15 = 60.
		reserve.setSum( new BigDecimal( "15" ) );
		service.updateReserve( reserve );
		reserve.setId( first );
		reserve.setSum( new BigDecimal( "45" ) );
		service.updateReserve( reserve );
		assertSum( "60", service.reserveSum( contractId ) );

		// Closing the first reserve leaves only 15 in the sum, but the list still holds both
		// reserves, with the closed one first and its close date set.
		service.closeReserve( first );
		assertSum( "15", service.reserveSum( contractId ) );
		List<Reserve> list = service.reserveList( contractId, new Period(), 1 );
		assertEquals( 2, list.size() );
		assertTrue( list.get( 0 ).getDateClose() != null );

		// With true only R-order, the type the reserves use, appears among this test's types,
		// while false lists both.
		assertEquals( List.of( "R-order" ), service.reserveTypeList( true ).stream().map( IdTitle::getTitle ).filter( t -> t.startsWith( "R-" ) ).toList() );
		assertEquals( 2, service.reserveTypeList( false ).stream().filter( t -> t.getTitle().startsWith( "R-" ) ).count() );
		// A type with reserves can't be deleted, while the unused one deletes with a count of 1.
		assertEquals( "Данный тип резерва не был удален, так как есть резервы с таким типом.", fault( () -> service.reserveTypeDelete( typeId ) ) );
		assertEquals( 1, service.reserveTypeDelete( unused ) );
	}
}
