package ru.seltevo.oss.systems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import java.net.InetAddress;
import java.sql.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;

/**
 * Subscriptions of contracts to the address and phone resources of module 1.
 */
public class ResourceServiceTest
{
	private static byte[] ip( String address )
		throws Exception
	{
		return InetAddress.getByName( address ).getAddress();
	}

	private static IpResourceSubscription ipSubscription( int contractId, String title, String from, String to )
		throws Exception
	{
		return new IpResourceSubscription().setSubscriberId( contractId ).setSubscriberTitle( title ).setAddressFrom( ip( from ) )
										   .setAddressTo( ip( to ) ).setDateFrom( Date.valueOf( "2024-02-01" ) );
	}

	@Test
	public void subscriptions()
		throws Exception
	{
		ResourceService service = TestServer.port( ResourceService.class, 1, "admin", "admin" );
		ContractService contracts = TestServer.admin( ContractService.class );
		int first = ContractServiceTest.create( contracts, "RS-first" );
		int second = ContractServiceTest.create( contracts, "RS-second" );
		TestServer.sql( "INSERT INTO inv_ip_resource_1 SET id=70, categoryId=7, addressFrom=?, addressTo=?, dateFrom='2024-01-01'",
						ip( "10.7.0.0" ), ip( "10.7.0.255" ) );

		int firstId = service.ipResourceSubscriptionUpdate( Set.of( 7 ), ipSubscription( first, "RS-first", "10.7.0.10", "10.7.0.19" ) );
		service.ipResourceSubscriptionUpdate( Set.of( 7 ), ipSubscription( second, "RS-second", "10.7.0.20", "10.7.0.29" ) );
		assertEquals( "Данный диапазон ip пересекается с подписчиком: RS-first",
					  fault( () -> service.ipResourceSubscriptionUpdate( Set.of( 7 ), ipSubscription( second, "RS-second", "10.7.0.15", "10.7.0.25" ) ) ) );

		SearchResult<IpResourceSubscription> ips = service.ipResourceSubscriptionList( 70, Date.valueOf( "2024-03-01" ), null, new Page( 1, 10 ) );
		assertEquals( List.of( first, second ), ips.getList().stream().map( IpResourceSubscription::getSubscriberId ).toList() );
		assertEquals( 2, ips.getPage().getRecordCount() );
		IpResourceSubscription found = service.ipResourceSubscriptionGet( first );
		assertEquals( firstId, found.getId() );
		assertEquals( 70, found.getIpResourseId() );
		assertArrayEquals( ip( "10.7.0.19" ), found.getAddressTo() );

		assertEquals( 1, service.ipResourceSubscriptionDelete( first ) );
		assertNull( service.ipResourceSubscriptionGet( first ) );

		for( int contractId : new int[] { second, first } )
		{
			service.phoneResourceSubscriptionUpdate( new PhoneResourceSubscription().setPhoneResourseId( 71 ).setPhone( 74950000000L + contractId )
																				   .setSubscriberId( contractId ).setDateFrom( Date.valueOf( "2024-02-01" ) ) );
		}
		SearchResult<PhoneResourceSubscription> phones = service.phoneResourceSubscriptionList( 71, Date.valueOf( "2024-02-10" ), Date.valueOf( "2024-02-20" ),
																								new Page( 1, 1 ) );
		assertEquals( List.of( 74950000000L + first ), phones.getList().stream().map( PhoneResourceSubscription::getPhone ).toList() );
		assertEquals( 2, phones.getPage().getRecordCount() );
		assertEquals( 1, service.phoneResourceSubscriptionDelete( second ) );
		assertEquals( 1, service.phoneResourceSubscriptionList( 71, null, null, null ).getList().size() );
	}

	/**
	 * A subscription needs a resource of its categories that holds its addresses from its start.
	 */
	@Test
	public void noResource()
		throws Exception
	{
		ResourceService service = TestServer.port( ResourceService.class, 1, "admin", "admin" );
		TestServer.sql( "INSERT INTO inv_ip_resource_1 SET id=80, categoryId=8, addressFrom=?, addressTo=?, dateFrom='2024-01-01'",
						ip( "10.8.0.0" ), ip( "10.8.0.255" ) );
		assertEquals( "Нет адресного ресурса, в котором адреса подключения свободны на его период",
					  fault( () -> service.ipResourceSubscriptionUpdate( Set.of( 8 ), ipSubscription( 1, "RS-wide", "10.8.0.250", "10.8.1.5" ) ) ) );
		IpResourceSubscription early = ipSubscription( 1, "RS-early", "10.8.0.1", "10.8.0.2" ).setDateFrom( Date.valueOf( "2023-12-01" ) );
		assertEquals( "Нет адресного ресурса, в котором адреса подключения свободны на его период",
					  fault( () -> service.ipResourceSubscriptionUpdate( Set.of( 8 ), early ) ) );
	}
}
