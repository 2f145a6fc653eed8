/*
 * Drives ProductService through TestServer.admin, with ServiceService for the services it creates.
 * The tests cover specification trees and moves, activation modes taken from a specification's
 * JSON data or the link table, and contract products with their service links, periods and events.
 * Most tests use a module id of their own so trees and lists do not mix. Listeners added to the
 * shared EventProcessor are never removed, so each one filters or clears what it collects.
 */
package ru.seltevo.oss.systems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.CrossComponentQueryEvent;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductModifyEvent;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;

/**
 * Product specifications, their tree, activation modes and services, and the products of a
 * contract with their services and subscription periods.
 */
public class ProductServiceTest
{
	/**
	 * Returns the id that productSpecUpdate gives the new specification. A parentId of 0 puts it
	 * at the top of the module's tree, and data is the JSON settings string.
	 */
	private static int spec( ProductService service, int moduleId, String title, int parentId, String data )
		throws Exception
	{
		return service.productSpecUpdate( new ProductSpec().setModuleId( moduleId ).setTitle( title ).setParentId( parentId ).setData( data ) );
	}

	/**
	 * Each child becomes its title followed by its own children's list, so a leaf shows as
	 * "Интернет 200[]". A node without a children array gives an empty list.
	 */
	private static List<String> titles( JSONObject node )
	{
		List<String> result = new ArrayList<>();
		JSONArray children = node.optJSONArray( "children" );
		for( int i = 0; children != null && i < children.length(); i++ )
		{
			JSONObject child = children.getJSONObject( i );
			result.add( child.getString( "title" ) + titles( child ) );
		}
		return result;
	}

	/**
	 * Timestamp.valueOf reads "yyyy-mm-dd hh:mm:ss" in the JVM's default time zone. Wrapping the
	 * result in a plain Date lets assertEquals match the dates the services return, and null stays
	 * null.
	 */
	private static Date time( String value )
	{
		return value != null ? new Date( Timestamp.valueOf( value ).getTime() ) : null;
	}

	@Test
	public void specTree()
		throws Exception
	{
		ProductService service = TestServer.admin( ProductService.class );
		int internet = spec( service, 51, "Интернет", 0, "" );
		int tv = spec( service, 51, "ТВ", 0, "" );
		int fast = spec( service, 51, "Интернет 100", internet, "" );
		spec( service, 51, "Интернет 200", internet, "" );
		int max = service.productSpecUpdate( new ProductSpec().setModuleId( 51 ).setTitle( "Интернет 300" ).setParentId( internet ).setIdentifier( "inet-300" ) );
		assertEquals( "[Интернет[Интернет 100[], Интернет 200[], Интернет 300[]], ТВ[]]", titles( service.productSpecTree( 51 ) ).toString() );

		// Position 0 under the same parent puts Интернет 300 first. The second call moves Интернет
		// 100 under ТВ.
		service.productTreeReorder( max, internet, 0 );
		service.productTreeReorder( fast, tv, -1 );
		assertEquals( "[Интернет[Интернет 300[], Интернет 200[]], ТВ[Интернет 100[]]]", titles( service.productSpecTree( 51 ) ).toString() );

		// Moves Интернет, with its subtree, under ТВ. The next call would put ТВ under its own
		// descendant Интернет 300, so it is refused.
		service.productSpecMove( tv, Set.of( internet ) );
		BGException refused = assertThrows( BGException.class, () -> service.productSpecMove( max, Set.of( tv ) ) );
		assertTrue( refused.getMessage().endsWith( "Невозможно переместить родительский объект в дочерний." ), refused.getMessage() );
		// The root bean is titled Продукты and nests the module's tree. ТВ is now its only top
		// node and holds both Интернет and Интернет 100.
		ProductSpec root = service.productSpecRoot( 51, null, null, null, null );
		assertEquals( "Продукты", root.getTitle() );
		assertEquals( List.of( "ТВ" ), root.getChildren().stream().map( IdTitle::getTitle ).toList() );
		assertEquals( List.of( "Интернет", "Интернет 100" ), root.getChildren().get( 0 ).getChildren().stream().map( IdTitle::getTitle ).toList() );

		// The trailing space in the filter leaves out the parent titled just Интернет.
		assertEquals( List.of( "Интернет 100", "Интернет 300", "Интернет 200" ),
					  service.productSpecList( 51, null, null, "Интернет ", null ).stream().map( IdTitle::getTitle ).toList() );
		assertEquals( max, service.productSpecGetByIdentifier( "inet-300" ).getId() );
		assertEquals( internet, service.productSpecGet( max ).getParentId() );
	}

	@Test
	public void activationModes()
		throws Exception
	{
		ProductService service = TestServer.admin( ProductService.class );
		int now = service.productSpecActivationModeUpdate( new ProductSpecActivationMode().setTitle( "Сразу" ) );
		int month = service.productSpecActivationModeUpdate( new ProductSpecActivationMode().setTitle( "С начала месяца" ) );
		int unused = service.productSpecActivationModeUpdate( new ProductSpecActivationMode().setTitle( "Не нужен" ) );
		assertEquals( "С начала месяца", service.productSpecActivationModeGet( month ).getTitle() );

		// The data names mode now with a dd.MM.yyyy start, and also mode 999, which was never
		// created. Only now comes back, so unknown ids are dropped, and 01.01.2024 becomes
		// midnight of that day.
		int inData = spec( service, 52, "Режим в данных", 0,
						   "{\"activationModes\":[{\"modeId\":" + now + ",\"dateFrom\":\"01.01.2024\"},{\"modeId\":999}]}" );
		ProductSpecActivationMode mode = service.productSpecGet( inData ).getActivationModeList().get( 0 );
		assertEquals( List.of( now ), service.productSpecGet( inData ).getActivationModeList().stream().map( IdTitle::getId ).toList() );
		assertEquals( time( "2024-01-01 00:00:00" ), mode.getDateFrom() );
		int linked = spec( service, 52, "Режим в таблице", 0, "" );
		TestServer.sql( "INSERT INTO inv_product_spec_activation_mode_link SET productSpecId=?, modeId=?, dateTo='2024-12-31'", linked, month );
		assertEquals( "С начала месяца", service.productSpecGet( linked ).getActivationModeList().get( 0 ).getTitle() );

		// Deleting a mode is refused while the JSON data or the link table refers to it, and the
		// message names the specification that refers to it.
		assertEquals( "Режим используется в продукте с ID#" + inData, fault( () -> service.productSpecActivationModeDelete( now ) ) );
		assertEquals( "Режим используется в продукте с ID#" + linked, fault( () -> service.productSpecActivationModeDelete( month ) ) );
		service.productSpecActivationModeDelete( unused );
		// Ids below now are filtered out so modes with lower ids stay out of the comparison.
		assertEquals( List.of( now, month ), service.productSpecActivationModeList().stream().map( IdTitle::getId ).filter( id -> id >= now ).toList() );
	}

	@Test
	public void products()
		throws Exception
	{
		ProductService service = TestServer.admin( ProductService.class );
		ServiceService services = TestServer.admin( ServiceService.class );
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "P-products" );
		int specId = spec( service, 53, "Пакет", 0, "" );
		// Link windows: 11 from 1 Jan to 30 Jun, 12 open from 1 Mar, and 13 until 31 Jan. On 15
		// Jan, 12 has not started, so only 13 and 11 are listed, in that order.
		service.serviceLinkUpdate( specId, List.of( new ProductSpecServiceLink().setServiceSpecId( 11 ).setDateFrom( time( "2024-01-01 00:00:00" ) )
																			   .setDateTo( time( "2024-06-30 00:00:00" ) ),
												   new ProductSpecServiceLink().setServiceSpecId( 12 ).setDateFrom( time( "2024-03-01 00:00:00" ) ),
												   new ProductSpecServiceLink().setServiceSpecId( 13 ).setDateTo( time( "2024-01-31 00:00:00" ) ) ) );
		assertEquals( List.of( 13, 11 ), service.serviceLinkList( specId, time( "2024-01-15 00:00:00" ) ).stream().map( ProductSpecServiceLink::getServiceSpecId ).toList() );

		List<ProductModifiedEvent> modified = new ArrayList<>();
		List<ProductPeriodModifiedEvent> periodModified = new ArrayList<>();
		EventProcessor.getInstance().addListener( ( e, ctx ) -> modified.add( e ), ProductModifiedEvent.class );
		EventProcessor.getInstance().addListener( ( e, ctx ) -> periodModified.add( e ), ProductPeriodModifiedEvent.class );

		// A product whose start equals its end. It still appears in the list below and blocks
		// deleting the specification.
		int cancelledId = service.productUpdate( new Product().setContractId( contractId ).setProductSpecId( specId ).setTimeFrom( time( "2024-01-01 00:00:00" ) )
															  .setTimeTo( time( "2024-01-01 00:00:00" ) ) );
		Product product = new Product().setContractId( contractId ).setProductSpecId( specId ).setTimeFrom( time( "2024-02-15 10:00:00" ) );
		// The services follow the links for a product that starts 15 Feb 10:00. Service 11 runs
		// from the product's start to 1 Jul 00:00, one day past its link's 30 Jun end. Service 12
		// keeps its own later start of 1 Mar and has no end. Link 13 ended on 31 Jan, before the
		// product began, so it gets no service.
		int productId = service.productUpdate( product );
		List<Service> list = services.serviceList( contractId, productId );
		assertEquals( List.of( 11, 12 ), list.stream().map( Service::getServiceSpecId ).toList() );
		assertEquals( List.of( time( "2024-02-15 10:00:00" ), time( "2024-07-01 00:00:00" ) ), List.of( list.get( 0 ).getTimeFrom(), list.get( 0 ).getTimeTo() ) );
		assertEquals( time( "2024-03-01 00:00:00" ), list.get( 1 ).getTimeFrom() );
		assertNull( list.get( 1 ).getTimeTo() );

		// Setting an end of 1 May updates the same two service rows, keeping their ids. Both get
		// that end, which cuts short the 1 Jul end of service 11.
		service.productUpdate( product.setId( productId ).setTimeTo( time( "2024-05-01 00:00:00" ) ) );
		List<Service> changed = services.serviceList( contractId, productId );
		assertEquals( List.of( list.get( 0 ).getId(), list.get( 1 ).getId() ), changed.stream().map( Service::getId ).toList() );
		assertEquals( List.of( time( "2024-05-01 00:00:00" ), time( "2024-05-01 00:00:00" ) ), changed.stream().map( Service::getTimeTo ).toList() );

		ProductPeriod first = new ProductPeriod().setContractId( contractId ).setProductId( productId ).setTimeFrom( time( "2024-02-15 10:00:00" ) )
												 .setTimeTo( time( "2024-03-15 00:00:00" ) );
		// Two periods follow each other: 15 Feb 10:00 to 15 Mar, then open from 15 Mar. They are
		// listed in that order and carry the product's spec id.
		int firstId = service.productPeriodUpdate( contractId, first );
		int currentId = service.productPeriodUpdate( contractId, new ProductPeriod().setContractId( contractId ).setProductId( productId )
																					 .setTimeFrom( time( "2024-03-15 00:00:00" ) ) );
		assertEquals( "contractId", fault( () -> service.productPeriodUpdate( contractId + 1, first ) ) );
		assertEquals( List.of( firstId, currentId ), service.productPeriodList( contractId, productId ).stream().map( ProductPeriod::getId ).toList() );
		assertEquals( specId, service.productPeriodList( contractId, productId ).get( 0 ).getProductSpecId() );

		// With the last two flags set to true and false, the list also holds the zero-length
		// product, ahead of the current one.
		assertEquals( List.of( cancelledId, productId ),
					  service.productList( 53, contractId, 0, false, null, null, null, null, true, false ).stream().map( Product::getId ).toList() );
		Product listed = service.productList( 53, contractId, 0, false, null, null, null, null, false, true ).get( 0 );
		assertEquals( "Пакет", listed.getProductSpecTitle() );
		assertNull( listed.getSubscriptionTimeFrom() );
		// Once the end is cleared, passing 1 Apr gives a subscription start of 15 Mar, the start
		// of the period covering that day. Without that time the start was null.
		service.productUpdate( product.setTimeTo( null ) );
		listed = service.productList( 53, contractId, 0, false, null, null, time( "2024-04-01 00:00:00" ), null, false, true ).get( 0 );
		assertEquals( time( "2024-03-15 00:00:00" ), listed.getSubscriptionTimeFrom() );
		assertEquals( 0, service.productList( 53, contractId, 0, false, time( "2024-03-01 00:00:00" ), null, null, null, false, false ).size() );

		// Once the first period is gone, the current one is the last, and deleting it alone is
		// refused.
		service.productPeriodDelete( contractId, firstId );
		assertEquals( "Невозможно удалить последний период. Удалите вместо этого продукт.", fault( () -> service.productPeriodDelete( contractId, currentId ) ) );
		// The zero-length product still uses the specification, and the refusal names that
		// product.
		assertEquals( "Спецификация используется в продукте с ID#" + cancelledId + " договора с ID#" + contractId, fault( () -> service.productSpecDelete( specId ) ) );

		modified.clear();
		periodModified.clear();
		// Deleting the product removes its services and periods too. It also sends one
		// ProductModifiedEvent and one ProductPeriodModifiedEvent, each with user id 1.
		service.productDelete( contractId, productId );
		assertNull( service.productGet( contractId, productId ) );
		assertEquals( List.of(), services.serviceList( contractId, productId ) );
		assertEquals( List.of(), service.productPeriodList( contractId, productId ) );
		assertEquals( List.of( 1 ), modified.stream().map( ProductModifiedEvent::getUserId ).toList() );
		assertEquals( List.of( 1 ), periodModified.stream().map( ProductPeriodModifiedEvent::getUserId ).toList() );
		service.productDelete( contractId, cancelledId );
		service.productSpecDelete( specId );
		assertNull( service.productSpecGet( specId ) );
	}

	/**
	 * A listener of ProductModifyEvent may refuse a product's deletion, and then nothing is deleted.
	 */
	@Test
	public void deleteRefused()
		throws Exception
	{
		ProductService service = TestServer.admin( ProductService.class );
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "P-refused" );
		int specId = spec( service, 54, "Неотключаемый", 0, "" );
		int productId = service.productUpdate( new Product().setContractId( contractId ).setProductSpecId( specId ).setTimeFrom( time( "2024-02-01 00:00:00" ) ) );
		// The check on specId keeps this lasting listener from refusing deletions of other
		// specifications' products.
		EventProcessor.getInstance().addListener( ( e, ctx ) -> {
			if( e.getProductSpec().getId() == specId )
			{
				e.refuse( "Продукт нельзя отключить" );
			}
		}, ProductModifyEvent.class );
		assertEquals( "Продукт нельзя отключить", fault( () -> service.productDelete( contractId, productId ) ) );
		assertEquals( specId, service.productGet( contractId, productId ).getProductSpecId() );
	}

	/**
	 * A product of a specification in mode 1 keeps no services: the accounting module is asked to
	 * update and delete its contract service instead.
	 */
	@Test
	public void chargingMode()
		throws Exception
	{
		ProductService service = TestServer.admin( ProductService.class );
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "P-npay" );
		TestServer.sql( "INSERT INTO service SET id=5501, mid=7, title='Абонплата'" );
		// The mode 1 data points at service 5501, inserted just above in module 7. The recorded
		// queries carry module 7, service 5501 and the specification's module 55.
		int specId = spec( service, 55, "Абонплата", 0, "{\"modeId\":1,\"nPayServiceId\":5501}" );
		service.serviceLinkUpdate( specId, List.of( new ProductSpecServiceLink().setServiceSpecId( 11 ) ) );
		List<String> queries = new ArrayList<>();
		// Only npay queries for this contract are recorded, as the query name, the module and the
		// second and third parameters.
		EventProcessor.getInstance().addListener( ( e, ctx ) -> {
			if( "npay".equals( e.getComponentName() ) && e.getParams()[0].equals( contractId ) )
			{
				queries.add( e.getQueryName() + " " + e.getModuleId() + " " + e.getParams()[1] + " " + e.getParams()[2] );
			}
		}, CrossComponentQueryEvent.class );

		int productId = service.productUpdate( new Product().setContractId( contractId ).setProductSpecId( specId ).setTimeFrom( time( "2030-01-01 00:00:00" ) ) );
		// The specification links service 11, yet a mode 1 product gets no services. Its update
		// and delete instead reach npay as contractServiceUpdate and contractServiceDelete.
		assertEquals( List.of(), TestServer.admin( ServiceService.class ).serviceList( contractId, productId ) );
		service.productDelete( contractId, productId );
		assertEquals( List.of( "contractServiceUpdate 7 5501 55", "contractServiceDelete 7 5501 55" ), queries );
		assertNull( service.productGet( contractId, productId ) );

		// an active product of module 1 is deleted after its TV account is read
		int tvSpecId = spec( service, 1, "ТВ-абонплата", 0, "{\"modeId\":1,\"nPayServiceId\":5501}" );
		TestServer.sql( "INSERT INTO tv_account_1 SET id=5501, deviceId=3" );
		// Account 5501 is the tv_account_1 row inserted above. The table's suffix matches this
		// specification's module 1.
		int activeId = service.productUpdate( new Product().setContractId( contractId ).setProductSpecId( tvSpecId ).setAccountId( 5501 )
														   .setTimeFrom( time( "2024-01-01 00:00:00" ) ) );
		service.productDelete( contractId, activeId );
		assertNull( service.productGet( contractId, activeId ) );
	}

	/**
	 * With the module setting productSpec.entitySpecId the specifications are read with that entity
	 * specification's attributes.
	 */
	@Test
	public void entitySpec()
		throws Exception
	{
		ProductService service = TestServer.admin( ProductService.class );
		TestServer.sql( "INSERT INTO entity_spec SET id=5601, title='Продукт'" );
		// The setting ties module 56 to entity_spec row 5601, so a specification of that module is
		// read with entitySpecId 5601. A list with every filter null still includes it.
		TestServer.sql( "INSERT INTO module_config (mid, param, value) VALUES (56, 'productSpec.entitySpecId', '5601')" );
		int specId = spec( service, 56, "С атрибутами", 0, "" );
		assertEquals( 5601, service.productSpecGet( specId ).getEntitySpecId() );
		assertTrue( service.productSpecList( null, null, null, null, null ).stream().anyMatch( s -> s.getId() == specId ) );
	}

	@Test
	public void incompatibleItems()
		throws Exception
	{
		ProductService service = TestServer.admin( ProductService.class );
		// Without the setting, the call returns two pairs: true with не совместим and false with
		// совместим.
		assertEquals( "[[true, не совместим], [false, совместим]]", items( service.getIncompatibleItems( 0 ) ) );
		// Entries are split by ; and then by :, so 2, which has no title, becomes a one-element
		// array. The finally block resets the setting to null so later tests see the default.
		PaymentServiceTest.setting( "tv.product.incompatible.items", "1:нет;0:да;2" );
		try
		{
			assertEquals( "[[1, нет], [0, да], [2]]", items( service.getIncompatibleItems( 0 ) ) );
		}
		finally
		{
			PaymentServiceTest.setting( "tv.product.incompatible.items", null );
		}
	}

	/**
	 * Renders each array with Arrays.toString and the whole list with List.toString, for example
	 * [[1, нет], [2]].
	 */
	private static String items( List<String[]> items )
	{
		return items.stream().map( java.util.Arrays::toString ).toList().toString();
	}
}
