/*
 * Checks ContractGroupOperation, which applies the one operation named by "type" to every contract
 * id in the comma list "cids". Each test posts operations through the operation helper, which
 * requires an ok answer, then reads the resulting rows straight from the database. Operations
 * build on one another in order, so later calls and assertions depend on the rows that earlier
 * calls left.
 */
package seltevo.billing.server.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static seltevo.billing.server.ActionServletTest.TODAY;
import static seltevo.billing.server.ActionServletTest.day;
import static seltevo.billing.server.ActionServletTest.error;
import static seltevo.billing.server.ActionServletTest.ok;
import static seltevo.billing.server.ActionServletTest.rows;
import static seltevo.billing.server.ActionServletTest.service;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The action ContractGroupOperation: one operation, chosen by "type", over the contracts of "cids".
 */
public class GroupOperationActionTest
{
	/**
	 * Prefixes the type and contract list to the extra pairs and posts them, requiring status ok;
	 * it returns the type unchanged.
	 */
	static String operation( String type, String cids, String... parameters )
		throws Exception
	{
		String[] all = new String[parameters.length + 4];
		System.arraycopy( new String[] { "type", type, "cids", cids }, 0, all, 0, 4 );
		System.arraycopy( parameters, 0, all, 4, parameters.length );
		ok( "contract", "ContractGroupOperation", all );
		return type;
	}

	@Test
	public void modulesAndServices()
		throws Exception
	{
		int c1 = PaymentServiceTest.contract( "GO-услуги 1" ), c2 = PaymentServiceTest.contract( "GO-услуги 2" ), c3 = PaymentServiceTest.contract( "GO-услуги 3" );
		String cids = c1 + "," + c2;
		operation( "addModules", cids, "mids", "1,2" );
		operation( "deleteModules", cids, "mids", "2" );
		// Module 2 was removed again from both contracts, and c3, which was never named, has no
		// modules at all.
		assertEquals( List.of( c1 + " 1", c2 + " 1" ), rows( "SELECT cid, mid FROM contract_module WHERE cid IN (?, ?, ?) ORDER BY cid", c1, c2, c3 ) );

		String inet = service( "GO-интернет" ), tv = service( "GO-ТВ" );
		// The services are in module 9, so both contracts need that module before they can get
		// them.
		operation( "addModules", cids, "mids", "9" );
		// a contract without the module gets no services, nor does a pair that is there already
		operation( "addResolvedService", cids + "," + c3, "sids", inet + "," + tv, "mids", "9", "date1", day( -30 ) );
		// inet is already open on both contracts from thirty days back, so this second add writes
		// nothing.
		operation( "addResolvedService", cids, "sids", inet, "mids", "9", "date1", day( -20 ) );
		// Breaking out days -10 to -5 splits c1's period in two: the first part ends at -11, the
		// day before date1, and a new open period starts at -4, the day after date2.
		operation( "breakResolvedService", String.valueOf( c1 ), "sids", inet, "date1", day( -10 ), "date2", day( -5 ) );
		operation( "deleteResolvedService", cids, "sids", tv );
		assertEquals( List.of( c1 + " " + inet + " " + TODAY.minusDays( 30 ) + " " + TODAY.minusDays( 11 ),
							   c1 + " " + inet + " " + TODAY.minusDays( 4 ) + " null",
							   c2 + " " + inet + " " + TODAY.minusDays( 30 ) + " null" ),
					  rows( "SELECT cid, sid, date1, date2 FROM contract_service WHERE cid IN (?, ?, ?) ORDER BY cid, date1", c1, c2, c3 ) );

		// Breaking a service without sids gives the choose-services message.
		assertEquals( "Выберите услуги!", error( "contract", "ContractGroupOperation", "type", "breakResolvedService", "cids", cids,
												   "date1", day( -10 ), "date2", day( -5 ) ) );
		// A date1 after date2 is refused.
		assertEquals( "Недопустимый аргумент", error( "contract", "ContractGroupOperation", "type", "breakResolvedService", "cids", cids,
														"sids", inet, "date1", day( -5 ), "date2", day( -10 ) ) );
	}

	@Test
	public void tariffs()
		throws Exception
	{
		TariffService tariffs = TestServer.admin( TariffService.class );
		int p1 = tariffs.tariffPlanUpdate( new TariffPlan().setTitle( "GO-план 1" ).setUsed( true ) );
		int p2 = tariffs.tariffPlanUpdate( new TariffPlan().setTitle( "GO-план 2" ).setUsed( true ) );
		int c1 = PaymentServiceTest.contract( "GO-тарифы 1" ), c2 = PaymentServiceTest.contract( "GO-тарифы 2" );
		String cids = c1 + "," + c2;

		// Opens p1 on both contracts from sixty days back, with a comment.
		operation( "openTariff", cids, "tids", String.valueOf( p1 ), "date1", day( -60 ), "comment", "групповое" );
		// with check.double.tariff a plan that the contract has in the period is not opened again
		PaymentServiceTest.setting( "check.double.tariff", "1" );
		try
		{
			// Both contracts already have p1 open in this period, so with the setting on no new
			// rows appear.
			operation( "openTariff", cids, "tids", String.valueOf( p1 ), "date1", day( -30 ) );
		}
		finally
		{
			PaymentServiceTest.setting( "check.double.tariff", null );
		}
		// On c1, the p1 row is closed at date1 (-1) and p2 is opened at date2 (today), with no
		// comment and position 0.
		operation( "changeTariff", String.valueOf( c1 ), "tid1", String.valueOf( p1 ), "tid2", String.valueOf( p2 ), "date1", day( -1 ), "date2", day( 0 ) );
		// This closes c2's p1 row at day 5 and gives it position 3; c1's p1 row, already closed at
		// -1, keeps its end and position 0.
		operation( "closeTariff", cids, "tids", String.valueOf( p1 ), "date", day( 5 ), "pos", "3" );

		assertEquals( List.of( c1 + " " + p1 + " " + TODAY.minusDays( 60 ) + " " + TODAY.minusDays( 1 ) + " 0 групповое",
							   c1 + " " + p2 + " " + TODAY + " null 0 ",
							   c2 + " " + p1 + " " + TODAY.minusDays( 60 ) + " " + TODAY.plusDays( 5 ) + " 3 групповое" ),
					  rows( "SELECT cid, tpid, date1, date2, pos, comment FROM contract_tariff WHERE cid IN (?, ?) ORDER BY cid, date1", c1, c2 ) );

		// changeTariff without tid2 is refused.
		assertEquals( "Недопустимый аргумент", error( "contract", "ContractGroupOperation", "type", "changeTariff", "cids", cids,
														"tid1", String.valueOf( p1 ), "date1", day( 0 ), "date2", day( 0 ) ) );
	}

	@Test
	public void statusesScriptsAndGroups()
		throws Exception
	{
		int c1 = PaymentServiceTest.contract( "GO-прочее 1" ), c2 = PaymentServiceTest.contract( "GO-прочее 2" );
		String cids = c1 + "," + c2;

		operation( "changeStatus", cids, "status", "1", "date1", day( 0 ), "comment", "приостановка" );
		assertEquals( List.of( "1", "1" ), rows( "SELECT status FROM contract WHERE id IN (?, ?)", c1, c2 ) );
		// changeStatus without date1 is refused.
		assertEquals( "Недопустимый аргумент", error( "contract", "ContractGroupOperation", "type", "changeStatus", "cids", cids, "status", "1" ) );

		// Script 6201 is added only to c1, starting three days back, with a comment.
		operation( "addScript", String.valueOf( c1 ), "script", "6201", "date1", day( -3 ), "addOnlyMissing", "0", "comment", "первый" );
		// addOnlyMissing skips a contract that has the script
		operation( "addScript", cids, "script", "6201", "date1", day( 0 ), "addOnlyMissing", "1" );
		assertEquals( List.of( c1 + " " + TODAY.minusDays( 3 ) + " первый", c2 + " " + TODAY + " " ),
					  rows( "SELECT cid, date1, comment FROM contract_script WHERE script_id=6201 ORDER BY cid" ) );
		operation( "deleteScript", String.valueOf( c1 ), "script", "6201" );
		assertEquals( List.of( String.valueOf( c2 ) ), rows( "SELECT cid FROM contract_script WHERE script_id=6201" ) );

		// group n is bit n of the groups and label n + 2 of the contract
		operation( "addToGroup", cids, "mids", "3,5" );
		operation( "deleteFromGroup", String.valueOf( c2 ), "mids", "3" );
		// Groups 3 and 5 are bits 8 and 32, so c1 has 40; c2 lost group 3 and keeps 32. Likewise
		// the labels are 5 and 7 for c1, and only 7 for c2.
		assertEquals( List.of( c1 + " 40", c2 + " 32" ), rows( "SELECT id, gr FROM contract WHERE id IN (?, ?) ORDER BY id", c1, c2 ) );
		assertEquals( List.of( c1 + " 5", c1 + " 7", c2 + " 7" ),
					  rows( "SELECT contract_id, label_id FROM contract_label_link WHERE contract_id IN (?, ?) ORDER BY contract_id, label_id", c1, c2 ) );

		// contracts in a group of "mids" keep their limit mode
		TestServer.sql( "INSERT INTO contract_limit_manage_mode (cid, mode) VALUES (?, 2), (?, 2)", c1, c2 );
		operation( "unblockLimit", cids, "mids", "3" );
		// c1 is in group 3 and keeps mode 2; c2 is only in group 5, so it is reset to 0.
		assertEquals( List.of( c1 + " 2", c2 + " 0" ), rows( "SELECT cid, mode FROM contract_limit_manage_mode WHERE cid IN (?, ?) ORDER BY cid", c1, c2 ) );

		operation( "addContractTemplateComment", cids, "templateId", "6301" );
		// The template id is written to title_pattern_id of each contract in the list.
		assertEquals( List.of( "6301", "6301" ), rows( "SELECT title_pattern_id FROM contract WHERE id IN (?, ?)", c1, c2 ) );
	}
}
