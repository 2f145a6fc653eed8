/*
 * Checks the address and phone subscription DAOs of module 1 on one pooled connection and rolls
 * back everything they wrote. Two contracts are created, one address resource of category 7 is
 * inserted, and both contracts are subscribed through a helper that asks findFree for the resource
 * before storing with update. The test then checks overlap rejection, listing with paging, lookup
 * by subscriber and deletion, and repeats listing and deletion for phone subscriptions.
 */
package ru.seltevo.oss.systems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.PhoneResourceSubscriptionDao;

/**
 * Subscriptions of contracts to the address and phone resources of module 1. No service in the
 * build reaches these DAOs yet, so they run on a connection of the server's pool, rolled back.
 */
public class ResourceSubscriptionDaoTest
{
	/**
	 * Turns a literal address into its raw bytes, four for IPv4, which is the form the DAOs and
	 * the SQL insert take.
	 */
	private static byte[] ip( String address )
		throws Exception
	{
		return InetAddress.getByName( address ).getAddress();
	}

	/** Subscribes the contract to the free resource of category 7 that holds the addresses. */
	private static int subscribe( IpResourceSubscriptionDao dao, int contractId, String from, String to )
		throws Exception
	{
		IpResourceSubscription subscription = new IpResourceSubscription().setSubscriberId( contractId ).setSubscriberTitle( "RS-" + contractId )
			.setAddressFrom( ip( from ) ).setAddressTo( ip( to ) ).setDateFrom( Date.valueOf( "2024-02-01" ) );
		// The first element of the result is taken as the free resource, so a null result fails at
		// the cast.
		Object[] found = dao.findFree( Set.of( 7 ), 0, subscription.getAddressFrom(), subscription.getAddressTo(), subscription.getDateFrom(), null, contractId );
		subscription.setIpResourseId( ((IpResource)found[0]).getId() );
		dao.update( subscription );
		// The test later compares this id with the one findSubscribed returns, so it relies on
		// update having filled it in.
		return subscription.getId();
	}

	@Test
	public void subscriptions()
		throws Exception
	{
		ContractService contracts = TestServer.admin( ContractService.class );
		int first = ContractServiceTest.create( contracts, "RS-first" );
		int second = ContractServiceTest.create( contracts, "RS-second" );
		try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
		{
			IpResourceSubscriptionDao dao = new IpResourceSubscriptionDao( con, 1 );
			TestServer.sql( "INSERT INTO inv_ip_resource_1 SET id=70, categoryId=7, addressFrom=?, addressTo=?, dateFrom='2024-01-01'",
							ip( "10.7.0.0" ), ip( "10.7.0.255" ) );
			int firstId = subscribe( dao, first, "10.7.0.10", "10.7.0.19" );
			subscribe( dao, second, "10.7.0.20", "10.7.0.29" );
			assertEquals( "Данный диапазон ip пересекается с подписчиком: RS-" + first,
						  assertThrows( BGRuntimeException.class, () -> subscribe( dao, second, "10.7.0.15", "10.7.0.25" ) ).getMessage() );
			assertNull( dao.findFree( Set.of( 7 ), 0, ip( "10.7.0.250" ), ip( "10.7.1.5" ), Date.valueOf( "2024-02-01" ), null, first ) );

			Page page = new Page( 1, 10 );
			assertEquals( List.of( first, second ), dao.list( 70, Date.valueOf( "2024-03-01" ), null, page ).getList().stream()
				.map( IpResourceSubscription::getSubscriberId ).toList() );
			// list writes the total row count back into the page it was given.
			assertEquals( 2, page.getRecordCount() );
			assertEquals( firstId, dao.findSubscribed( first ).getId() );
			assertArrayEquals( ip( "10.7.0.19" ), dao.findSubscribed( first ).getAddressTo() );
			assertEquals( 1, dao.deleteBySubsciberId( first ) );
			assertNull( dao.findSubscribed( first ) );

			PhoneResourceSubscriptionDao phones = new PhoneResourceSubscriptionDao( con, 1 );
			// Phones are stored in reverse order, so the one-row page below shows the first
			// contract's phone whatever the insert order.
			for( int contractId : new int[] { second, first } )
			{
				phones.update( new PhoneResourceSubscription().setPhoneResourseId( 71 ).setPhone( 74950000000L + contractId )
					.setSubscriberId( contractId ).setDateFrom( Date.valueOf( "2024-02-01" ) ) );
			}
			Page phonePage = new Page( 1, 1 );
			// Both phone subscriptions start on 2024-02-01 with no end, so both cover the period
			// from the 10th to the 20th.
			assertEquals( List.of( 74950000000L + first ), phones.list( 71, Date.valueOf( "2024-02-10" ), Date.valueOf( "2024-02-20" ), phonePage )
				.getList().stream().map( PhoneResourceSubscription::getPhone ).toList() );
			// The page holds one row but still counts both matches.
			assertEquals( 2, phonePage.getRecordCount() );
			assertEquals( Set.of( 74950000000L + first, 74950000000L + second ), phones.subscribedPnones( 71, Date.valueOf( "2024-02-10" ), null ) );
			assertEquals( 1, phones.deleteBySubscriberId( second ) );
			assertEquals( 1, phones.list( 71, null, null ).size() );
			// Discards the resource and subscription rows before the connection goes back to the
			// pool.
			con.rollback();
		}
	}
}
