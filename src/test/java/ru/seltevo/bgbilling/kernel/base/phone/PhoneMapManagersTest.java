/*
 * Runs the phone module's cost-map, zone-map and traffic-range managers directly on a connection
 * from con(), using the module number that RangeMapServiceTest also uses. Rows a test needs
 * beforehand go in through TestServer.sql, while the managers work on the test's own connection,
 * which is rolled back before it closes. tree() turns a cost tree into one string, so a single
 * assertion checks the whole tree. The traffic test keys its stored rows with
 * TrafficRangeKey.getKey on the same arguments that addRangedTraffic is later given, which is how
 * the manager finds the stored amounts.
 */
package ru.seltevo.bgbilling.kernel.base.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.task.SchedulerTest.con;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.range.RangeManager;
import ru.seltevo.bgbilling.kernel.tariff.server.range.TrafficRangeDao;
import ru.seltevo.bgbilling.kernel.tariff.server.range.TrafficRangeEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.range.TrafficRangeKey;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.sql.ConnectionSet;
import seltevo.billing.server.tariff.voice.bean.ZoneMap;
import seltevo.billing.server.tariff.voice.bean.ZoneMapManager;

/**
 * The cost, zone and range managers: no service of the build reaches them, so they run here on a
 * connection of the server's pool, rolled back at the end.
 */
public class PhoneMapManagersTest
{
	static final int MODULE = RangeMapServiceTest.MODULE;

	/** Codes of the tree depth-first, each as code:cost:destination, children in brackets. */
	static String tree( CostMapItem item )
	{
		List<String> result = new ArrayList<>();
		for( CostMapItem child : item.getChildren() )
		{
			// Each entry is the list's toString, joined with ", " inside brackets; a child whose
			// children list is null gets no brackets, while an empty list would print [] after it.
			result.add( child.getCode() + ":" + child.getCost() + ( child.getDestination() != null ? ":" + child.getDestination() : "" )
						+ ( child.getChildren() != null ? tree( child ) : "" ) );
		}
		return result.toString();
	}

	@Test
	public void costMaps()
		throws Exception
	{
		TestServer.sql( "INSERT INTO dest_1 (id, title) VALUES (1, 'Москва')" );
		TestServer.sql( "INSERT INTO geographic_code_1 (code, dest_id) VALUES ('7495', 1)" );
		// The -1 id marks a new map, and update gives the map object its id, which every later
		// call reads through map.getId().
		try( Connection con = con(); CostMapManager manager = new CostMapManager( con, MODULE ) )
		{
			CostMap map = new CostMap();
			map.setId( -1 );
			map.setTitle( "CM-main" );
			manager.update( map );
			// a code range becomes the fewest prefixes that cover it; a line without a cost is skipped
			manager.importMap( map.getId(), "7\tРоссия\t2,5\n7495, 7812000-7812299\tГорода\t1.5\tтри\n74951\t0.9\n8\n", null, false );
			CostMapItem root = manager.getTree( map.getId(), false );
			// Traced: 2,5 is read as 2.5; 7812000-7812299 becomes 78120, 78121 and 78122, each
			// prefix covering a hundred numbers; 74951 with two columns is a code and a cost; 8
			// has no cost and is skipped.
			assertEquals( "[7:2.5000[7495:1.5000[74951:0.9000], 78120:1.5000, 78121:1.5000, 78122:1.5000]]", tree( root ) );
			// With true the tree also carries destinations, and 7495 gets Москва through its
			// geographic_code_1 row.
			assertEquals( "[7:2.5000[7495:1.5000:Москва[74951:0.9000], 78120:1.5000, 78121:1.5000, 78122:1.5000]]",
						  tree( manager.getTree( map.getId(), true ) ) );
			assertEquals( "Города", manager.getTree( map.getId(), true ).findCode( "7495" ).getTitle() );

			// one code is upserted or deleted by its code
			CostMapItem item = new CostMapItem();
			item.setCode( "7495" );
			item.setCost( new BigDecimal( "1.7" ) );
			// The item has no title or comment, and the full export below shows both emptied for
			// 7495, so the stored fields are replaced rather than merged.
			manager.updateItem( map.getId(), item );
			manager.deleteItem( map.getId(), "78121" );
			// Export by a prefix lists only the codes below it, not the prefix itself; a code
			// imported without a comment exports the code as its comment, as 7 and 74951 do.
			assertEquals( "74951\t\t0.9000\t74951\n", manager.exportMap( map.getId(), "7495" ) );
			assertEquals( "", manager.exportMap( map.getId(), "9" ) );
			assertEquals( "7\tРоссия\t2.5000\t7\n7495\t\t1.7000\t\n74951\t\t0.9000\t74951\n78120\tГорода\t1.5000\tтри\n78122\tГорода\t1.5000\tтри\n",
						  manager.exportMap( map.getId(), null ) );

			// a reversed range is refused before the map is touched
			BGException e = assertThrows( BGException.class, () -> manager.importMap( map.getId(), "7812-7811\t1\n", null, false ) );
			assertEquals( "Неверный диапазон кодов: 7812-7811", e.getMessage() );
			// Still five lines, the same count as before the refused import.
			assertEquals( 5, manager.exportMap( map.getId(), null ).split( "\n" ).length );
			// The manager's changes are recorded in table_modification under the name zone_map_1.
			try( ResultSet rs = con.createStatement().executeQuery( "SELECT time FROM table_modification WHERE name='zone_map_1'" ) )
			{
				assertTrue( rs.next() );
			}
			con.rollback();
		}
	}

	@Test
	public void zoneMaps()
		throws Exception
	{
		try( Connection con = con() )
		{
			ZoneMapManager manager = new ZoneMapManager( con, MODULE );
			ZoneMap b = new ZoneMap().setTitle( "ZM-b" );
			manager.updateMap( b );
			ZoneMap a = new ZoneMap().setTitle( "ZM-x" );
			manager.updateMap( a );
			// updateMap on a new map gives it an id, and a second call on the same object renames
			// it instead of adding a map; both listings then put ZM-a before ZM-b, although ZM-a
			// was stored second.
			manager.updateMap( a.setTitle( "ZM-a" ) );
			assertEquals( List.of( "ZM-a", "ZM-b" ), manager.list().stream().map( IdTitle::getTitle ).toList() );
			assertEquals( List.of( a.getId(), b.getId() ), manager.getZoneMapList().stream().map( IdTitle::getId ).toList() );
			manager.deleteMap( b.getId() );
			// A deleted map reads back as null rather than throwing.
			assertNull( manager.getZoneMap( b.getId() ) );
			assertEquals( "ZM-a", manager.getZoneMap( a.getId() ).getTitle() );
			con.rollback();
		}
	}

	/** Ranges of module 1 kept in table test_traffic_range. */
	static class Ranges
		extends RangeManager
	{
		Ranges()
			throws BGException
		{
			super( MODULE, true );
			// The field is set after super(...) returns, and getTrafficRangeDao reads it at call
			// time, so the DAO works on test_traffic_range.
			tablename = "test_traffic_range";
		}

		@Override
		protected TrafficRangeDao getTrafficRangeDao( ConnectionSet connectionSet )
		{
			return new TrafficRangeDao( connectionSet.getConnection(), tablename );
		}
	}

	@Test
	public void trafficRanges()
		throws Exception
	{
		TestServer.sql( "CREATE TABLE test_traffic_range (contractId INT, treeNodeId BIGINT, rangeKey BIGINT, yy INT, mm INT, counter INT,"
						+ " amount BIGINT, maxAmount BIGINT)" );
		Calendar time = Calendar.getInstance();
		time.set( 2024, Calendar.MAY, 15 );
		long key = TrafficRangeKey.getKey( 0, TrafficRangeKey.TYPE_ACCOUNTING_PERIOD, 7, 0, time );
		// Contract 5, node 10: the month before time holds 30, the month of time holds 60, and
		// both have 100 as the maximum.
		TestServer.sql( "INSERT INTO test_traffic_range VALUES (5, 10, ?, 2024, 4, 1, 30, 100), (5, 10, ?, 2024, 5, 2, 60, 100)", key, key );
		try( Connection con = con() )
		{
			TariffWorkerContext context = new TariffWorkerContext( con );
			Ranges ranges = new Ranges();
			// the stored amount is loaded, then filled up to the threshold; past it nothing is added
			assertEquals( 25, ranges.addRangedTraffic( context, 5, 7, 0, 10, 0, TrafficRangeKey.TYPE_ACCOUNTING_PERIOD, time, 100, 25, ranges, null, null ) );
			assertEquals( 15, ranges.addRangedTraffic( context, 5, 7, 0, 10, 0, TrafficRangeKey.TYPE_ACCOUNTING_PERIOD, time, 100, 25, ranges, null, null ) );
			// The range is at its threshold of 100, so adding 1 returns -1.
			assertEquals( -1, ranges.addRangedTraffic( context, 5, 10, key, 100, 1, ranges, null, null ) );
			// Node 11 has no stored row; with a threshold of 0 the whole 500 is returned.
			assertEquals( 500, ranges.addRangedTraffic( context, 5, 11, key, 0, 500, ranges, null, null ) );
			assertEquals( 30, ranges.getPrevMonthTraffic( time.getTime(), context, 5, 10, key ).amount );

			// another server's save of the range reaches the module's realtime manager only
			EventProcessor.getInstance().publish( new TrafficRangeEvent( MODULE + 1, 5, 10, key, 3, 0, 200, 50 ) );
			EventProcessor.getInstance().publish( new TrafficRangeEvent( MODULE, 5, 10, key, 3, 0, 200, 50 ) );
			// The manager's cache is keyed by contract and then by node and range key.
			assertEquals( 150, ranges.rangedTrafficMap().get( 5 ).map.get( new TrafficRangeKey( 10, key ) ).amount );

			// a cleared cache loads the stored amount again
			con.createStatement().executeUpdate( "UPDATE test_traffic_range SET amount=97 WHERE mm=5" );
			ranges.updateCache( new ConnectionSet( con ), true );
			// 97 is stored and the threshold is 100, so only 3 of the 10 fits; without the reload
			// the cache would still hold 100.
			assertEquals( 3, ranges.addRangedTraffic( context, 5, 10, key, 100, 10, ranges, null, null ) );
			con.rollback();
		}
	}
}
