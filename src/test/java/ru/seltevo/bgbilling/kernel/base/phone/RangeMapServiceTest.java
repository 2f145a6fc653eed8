/*
 * Drives RangeMapService of module 1 through a client port logged in as admin, the way a client
 * calls it. map() creates a map and takes its id as the first entry of the listing by id desc, and
 * item() builds a new item with id -1. export() reads the exported file back as cp1251 text, so
 * import and export texts can be compared as strings. The tests cover item updates and dated
 * listings, then import layouts with an export round trip, then ordering and refused arguments.
 */
package ru.seltevo.bgbilling.kernel.base.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;

public class RangeMapServiceTest
{
	/** The phone module whose tables the schema holds. */
	static final int MODULE = 1;

	/**
	 * Taken once when the class loads, so every test works against the same day.
	 */
	static final LocalDate TODAY = LocalDate.now();

	/** The service of module 1, as the client calls it. */
	static RangeMapService service()
		throws Exception
	{
		return TestServer.port( RangeMapService.class, MODULE, "admin", "admin" );
	}

	static int map( RangeMapService service, String title )
		throws Exception
	{
		RangeMap map = new RangeMap();
		map.setId( -1 );
		map.setTitle( title );
		service.rangeMapUpdate( map );
		// The newest map has the highest id, so this is the map just made, as long as no other map
		// is added in between.
		return service.rangeMapList( "id desc" ).get( 0 ).getId();
	}

	static RangeMapItem item( String from, String to, String title )
	{
		RangeMapItem item = new RangeMapItem().setRangeFrom( from ).setRangeTo( to );
		item.setId( -1 );
		item.setTitle( title );
		return item;
	}

	static String export( RangeMapService service, int mapId )
		throws Exception
	{
		Holder<DataHandler> data = new Holder<>();
		service.rangeMapExport( mapId, null, data );
		// The exported bytes are decoded as cp1251, which the Cyrillic titles in the assertions
		// need.
		return new String( data.value.getInputStream().readAllBytes(), "cp1251" );
	}

	@Test
	public void rangeMaps()
		throws Exception
	{
		RangeMapService service = service();
		int mapId = map( service, "RM-numbers" );
		int moscow = service.rangeMapItemUpdate( mapId, item( "7495000", "7495999", "Москва" ) );
		// Its end is yesterday, so the item is out of force today but still appears in the
		// unfiltered list.
		RangeMapItem spb = item( "7812000", "7812999", "Петербург" ).setDateTo( TimeUtils.convertLocalDateToTimestamp( TODAY.minusDays( 1 ) ) );
		int spbId = service.rangeMapItemUpdate( mapId, spb );
		RangeMapItem renamed = item( "7495000", "7495999", "Москва-2" );
		renamed.setId( moscow );
		// With its existing id set, the update renames the item and returns that same id.
		assertEquals( moscow, service.rangeMapItemUpdate( mapId, renamed ) );
		// With the prefix 7, the range 343000-343999 is stored as 7343000-7343999; the blank line
		// adds nothing.
		service.rangeMapImport( mapId, true, "7", "343000-343999\tЕкатеринбург\t\t\tУрал\n\n" );

		// the range of a number among the ranges in force today
		List<RangeMapItem> today = service.rangeMapItemList( mapId, new Date() );
		// Listing by date orders by title and leaves out the expired Петербург.
		assertEquals( List.of( "Екатеринбург", "Москва-2" ), today.stream().map( IdTitle::getTitle ).toList() );
		// 74951234567 falls in 7495000-7495999 by its leading digits, while the bare 7495 below
		// matches no range.
		assertEquals( List.of( moscow ), today.stream().filter( i -> i.matches( "74951234567" ) ).map( IdTitle::getId ).toList() );
		assertFalse( today.stream().anyMatch( i -> i.matches( "78121234567" ) || i.matches( "7495" ) ) );
		assertEquals( 3, service.rangeMapItemList( mapId, null ).size() );

		String spbTo = TimeUtils.formatDate( spb.getDateTo() );
		// Export lines are range, title, start, end and comment, sorted by range; only Петербург
		// carries an end date.
		assertEquals( "7343000-7343999\tЕкатеринбург\t\t\tУрал\n7495000-7495999\tМосква-2\t\t\t\n7812000-7812999\tПетербург\t\t" + spbTo + "\t\n",
					  export( service, mapId ) );

		// an empty import is refused and leaves the map as it was
		assertEquals( "Ошибка параметра запроса!", fault( () -> service.rangeMapImport( mapId, false, null, " " ) ) );
		service.rangeMapItemDelete( mapId, spbId );
		assertEquals( 2, service.rangeMapItemList( mapId, null ).size() );
		assertEquals( "RM-numbers", service.rangeMapGet( mapId ).getTitle() );
		service.rangeMapDelete( mapId );
		assertFalse( service.rangeMapList( null ).stream().anyMatch( m -> m.getId() == mapId ) );
	}

	@Test
	public void importLayouts()
		throws Exception
	{
		RangeMapService service = service();
		int mapId = map( service, "RM-import" );
		service.rangeMapItemUpdate( mapId, item( "1", "2", "old" ) );
		// without update the map is replaced; two or three columns are range and dates, a single
		// value is a range of one number, and the comment defaults to the range as written
		service.rangeMapImport( mapId, false, null, "100-199\t01.02.2024\t31.12.2024\n555\n\n200-299\tДвести\t01.03.2024\t\tзаметка\n" );
		String text = export( service, mapId );
		// The old 1-2 item is gone, so the import replaced the map; 555 became 555-555, and lines
		// without a comment take the range as written.
		assertEquals( "100-199\t\t01.02.2024\t31.12.2024\t100-199\n200-299\tДвести\t01.03.2024\t\tзаметка\n555-555\t\t\t\t555\n", text );
		// On a day before 100-199 starts, no range beginning with 1 is in force.
		assertEquals( 0, service.rangeMapItemList( mapId, TimeUtils.convertLocalDateToTimestamp( LocalDate.of( 2024, 1, 1 ) ) ).stream()
			.filter( i -> i.getRangeFrom().startsWith( "1" ) ).count() );

		// what is exported imports back as it was
		int copyId = map( service, "RM-copy" );
		service.rangeMapImport( copyId, false, "", text );
		assertEquals( text, export( service, copyId ) );
	}

	@Test
	public void rulesAndErrors()
		throws Exception
	{
		RangeMapService service = service();
		int b = map( service, "RM-b" );
		int a = map( service, "RM-a" );
		// ids keeps only RM-a and RM-b, because maps from other tests share the list.
		assertEquals( List.of( a, b ), ids( service.rangeMapList( "title" ) ) );
		assertEquals( List.of( b, a ), ids( service.rangeMapList( "title desc, id" ) ) );
		// an order that is not id/title falls back to the title
		assertEquals( List.of( a, b ), ids( service.rangeMapList( "id desc; DELETE FROM range_map_1" ) ) );

		// A blank upper bound, a map id of 0 and an item id of 0 are each refused with the message
		// shown.
		assertEquals( "Недопустимый аргумент", fault( () -> service.rangeMapItemUpdate( a, item( "7", " ", null ) ) ) );
		assertEquals( "Недопустимый аргумент", fault( () -> service.rangeMapItemUpdate( 0, item( "7", "8", null ) ) ) );
		assertEquals( "Недопустимый аргумент", fault( () -> service.rangeMapGet( 0 ) ) );
		assertEquals( "Ошибка параметра запроса!", fault( () -> service.rangeMapItemDelete( a, 0 ) ) );
		assertEquals( "Ошибка параметра запроса!", fault( () -> export( service, 0 ) ) );
	}

	static List<Integer> ids( List<RangeMap> maps )
	{
		return maps.stream().filter( m -> m.getTitle().matches( "RM-[ab]" ) ).map( IdTitle::getId ).toList();
	}
}
