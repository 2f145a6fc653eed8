/*
 * Exercises the contract actions over HTTP. Each test first builds its data through the server's
 * service interfaces — plans, contracts, services, event scripts — and then checks the XML answers
 * or the database rows. Titles start with "CA-" and assertions look only at the rows these tests
 * made. Server state shared with other tests, such as settings, tariff groups and script links, is
 * put back in finally blocks so that a failed assertion does not leave it behind.
 */
package seltevo.billing.server.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.ActionServletTest.TODAY;
import static seltevo.billing.server.ActionServletTest.day;
import static seltevo.billing.server.ActionServletTest.error;
import static seltevo.billing.server.ActionServletTest.ok;
import static seltevo.billing.server.ActionServletTest.rows;
import static seltevo.billing.server.ActionServletTest.service;
import static seltevo.billing.server.ActionServletTest.values;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.script.EventScriptServiceTest;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * The contract actions: ContractTariffPlan, UpdateContractPassword, UpdateContractPattern,
 * UpdateContractService and ContractScriptLog.
 */
public class ContractActionsTest
{
	@Test
	public void tariffPlanChoice()
		throws Exception
	{
		TariffService tariffs = TestServer.admin( TariffService.class );
		// tariffPlanUpdate returns the new plan's id. Three plans are set up: one in use, one out
		// of use, and one in use whose face filter is 2.
		String used = String.valueOf( tariffs.tariffPlanUpdate( new TariffPlan().setTitle( "CA-действующий" ).setUsed( true ) ) );
		int unusedId = tariffs.tariffPlanUpdate( new TariffPlan().setTitle( "CA-старый" ).setUsed( false ) );
		String unused = String.valueOf( unusedId );
		String firms = String.valueOf( tariffs.tariffPlanUpdate( new TariffPlan().setTitle( "CA-для фирм" ).setUsed( true ).setFilterFace( 2 ) ) );
		int contract = PaymentServiceTest.contract( "CA-тарифы" );
		// Gives the contract an entry for the out-of-use plan, starting nine days ago with an open
		// end (null) at position 2; the returned id is the entry's.
		int entry = TestServer.admin( ContractTariffService.class ).contractTariffUpdate( new ContractTariff().setContractId( contract )
			.setTariffPlanId( unusedId ).setPeriod( new Period( TimeUtils.convertLocalDateToTimestamp( TODAY.minusDays( 9 ) ), null ) )
			.setComment( "с начала" ).setPosition( 2 ) );

		// With an entry id, the answer carries a tariffPlan element holding that entry's fields.
		Element data = ok( "contract", "ContractTariffPlan", "cid", String.valueOf( contract ), "id", String.valueOf( entry ), "showUsed", "1" );
		Element plan = (Element)data.getElementsByTagName( "tariffPlan" ).item( 0 );
		// date1 is formatted like the day helper, as dd.MM.yyyy, and the open end comes back as an
		// empty date2.
		assertEquals( List.of( unused, day( -9 ), "", "с начала", "2" ),
					  List.of( plan.getAttribute( "tpid" ), plan.getAttribute( "date1" ), plan.getAttribute( "date2" ), plan.getAttribute( "comment" ),
							   plan.getAttribute( "pos" ) ) );
		// the unused plan is listed as the entry's own
		List<String> plans = values( data, "tariffPlans/item", "id" );
		assertTrue( plans.containsAll( List.of( used, unused, firms ) ), plans.toString() );
		// Without an entry, showUsed drops the out-of-use plan, even though the previous call
		// listed it as the entry's own.
		plans = values( ok( "contract", "ContractTariffPlan", "cid", String.valueOf( contract ), "showUsed", "1" ), "tariffPlans/item", "id" );
		assertTrue( plans.contains( used ) && !plans.contains( unused ), plans.toString() );

		// the filter of the contract: a plan for firms is not one for a person
		plans = values( ok( "contract", "ContractTariffPlan", "cid", String.valueOf( contract ), "useFilter", "1" ), "tariffPlans/item", "id" );
		assertTrue( plans.contains( used ) && !plans.contains( firms ), plans.toString() );
		// With useFilter but no contract, the list is empty.
		assertEquals( List.of(), values( ok( "contract", "ContractTariffPlan", "useFilter", "1" ), "tariffPlans/item", "id" ) );

		// the contract's tariff group: its plans and the entry's own
		TariffGroup group = new TariffGroup().setTitle( "CA-группа" );
		// The group holds only the plan in use.
		group.addPlanList( Integer.parseInt( used ), null, null, null, null );
		int groupId = tariffs.tariffGroupUpdate( group );
		TestServer.admin( ContractTariffService.class ).contractTariffGroupSet( contract, groupId );
		try
		{
			plans = values( ok( "contract", "ContractTariffPlan", "cid", String.valueOf( contract ), "id", String.valueOf( entry ), "tariffGroupFilter", "1" ),
							"tariffPlans/item", "id" );
			// With tariffGroupFilter, the list is exactly the group's plan followed by the entry's
			// own plan, in that order.
			assertEquals( List.of( used, unused ), plans );
		}
		finally
		{
			// other tests give tariff groups ids of their own
			tariffs.tariffGroupDelete( groupId );
		}

		// An entry id that does not exist (-2) is refused.
		assertEquals( "Недопустимый аргумент", error( "contract", "ContractTariffPlan", "cid", String.valueOf( contract ), "id", "-2" ) );
	}

	@Test
	public void password()
		throws Exception
	{
		int contract = PaymentServiceTest.contract( "CA-пароль" );
		ok( "contract", "UpdateContractPassword", "cid", String.valueOf( contract ), "value", "secret12" );
		// The value is stored as given in the pswd column, which rows returns as text.
		assertEquals( List.of( "secret12" ), rows( "SELECT pswd FROM contract WHERE id=?", contract ) );

		// a generated password replaces the value
		ok( "contract", "UpdateContractPassword", "cid", String.valueOf( contract ), "value", "secret12", "set_pswd", "1" );
		String generated = rows( "SELECT pswd FROM contract WHERE id=?", contract ).get( 0 );
		assertNotEquals( "secret12", generated );
		// The generated password replaces the sent value and is 6 to 10 Latin letters or digits.
		assertTrue( generated.matches( "[a-zA-Z0-9]{6,10}" ), generated );
		// Both changes were logged, one row each, with uid 1.
		assertEquals( List.of( "1", "1" ), rows( "SELECT uid FROM contract_password_log WHERE cid=?", contract ) );

		// Three characters fall under the 6 to 10 range, so the change is refused with the length
		// message.
		assertEquals( "Длина пароля должна быть от 6 до 10 символов!",
					  error( "contract", "UpdateContractPassword", "cid", String.valueOf( contract ), "value", "abc" ) );
		// Without a contract id the action is refused.
		assertEquals( "Недопустимый аргумент", error( "contract", "UpdateContractPassword", "value", "secret12" ) );
		// Neither refused call touched the stored password.
		assertEquals( List.of( generated ), rows( "SELECT pswd FROM contract WHERE id=?", contract ) );
	}

	@Test
	public void pattern()
		throws Exception
	{
		// Every pattern field except the title. Some readings are confirmed by the assertions
		// below: "tariff" is read back as the list [5:1, 6], limit as the closing sum -100.50,
		// face as fc, dtl as days to live, tgid and script as one-element lists, and
		// contractLabels as [3, 7].
		String[] parameters = { "mode", "1", "tariff", "5:1,6", "parameter", "0", "modules", "<data><modules/></data>",
			"plugins", "<plugins><plugin id=\"p1\"/></plugins>", "web_menu_id", "4", "contractLabels", "3,7", "limit", "-100.50",
			"limitMode", "on", "face", "1", "dtl", "30", "hidden", "1", "tgid", "2", "script", "9", "patternMode", "simple",
			"masterRequiredParameterIds", "1,2", "objects", "1:2" };
		ok( "contract", "UpdateContractPattern", concat( parameters, "title", "CA-шаблон" ) );
		// The pattern is found by its title so that the second call can name it in "pid".
		int id = Integer.parseInt( rows( "SELECT id FROM contract_pattern WHERE title='CA-шаблон'" ).get( 0 ) );
		// With "pid" the same pattern is updated in place, here getting a new title.
		ok( "contract", "UpdateContractPattern", concat( parameters, "title", "CA-шаблон 2", "pid", String.valueOf( id ) ) );

		ContractPattern pattern = TestServer.admin( ContractService.class ).contractPatternGet( id );
		assertEquals( List.of( "CA-шаблон 2", "1", "1", "-100.50", "on", "30", "[5:1, 6]", "[2]", "[9]", "4", "[3, 7]" ),
					  List.of( pattern.getTitle(), String.valueOf( pattern.getMode() ), String.valueOf( pattern.getFc() ),
							   pattern.getClosesumma().toPlainString(), pattern.getLimitMode(), String.valueOf( pattern.getDaysToLive() ),
							   pattern.getTariffPlanList().toString(), pattern.getTariffGroupList().toString(), pattern.getScriptList().toString(),
							   String.valueOf( pattern.getWebMenuId() ), pattern.getContractLabels().toString() ) );
		// master_optional_pids was not sent, so it comes back empty, and rows joins the five
		// values with spaces, which gives the two spaces between "1,2" and "1:2".
		assertEquals( List.of( "true simple 1,2  1:2" ),
					  rows( "SELECT hidden, pattern_mode, master_required_pids, master_optional_pids, objects FROM contract_pattern WHERE id=?", id ) );
		// The plugins XML is kept inside the data column.
		assertTrue( rows( "SELECT data FROM contract_pattern WHERE id=?", id ).get( 0 ).contains( "<plugins><plugin id=\"p1\"/></plugins>" ) );

		// The same fields without a title are refused.
		assertEquals( "Недопустимый аргумент", error( "contract", "UpdateContractPattern", parameters ) );
	}

	/**
	 * Appends the extra name/value pairs after the given ones, without changing either array.
	 */
	static String[] concat( String[] parameters, String... more )
	{
		String[] result = new String[parameters.length + more.length];
		System.arraycopy( parameters, 0, result, 0, parameters.length );
		System.arraycopy( more, 0, result, parameters.length, more.length );
		return result;
	}

	@Test
	public void contractService()
		throws Exception
	{
		// The service helper creates the service in module 9.
		String service = service( "CA-услуга" );
		String contract = String.valueOf( PaymentServiceTest.contract( "CA-услуги" ) );
		ok( "contract", "UpdateContractService", "cid", contract, "sid", service, "date1", day( -30 ), "comment", "первая" );
		ok( "contract", "UpdateContractService", "cid", contract, "sid", service, "date1", day( 1 ), "date2", day( 5 ) );
		// Ordered by date1, the first row is the period that starts thirty days back.
		String id = rows( "SELECT id FROM contract_service WHERE cid=? ORDER BY date1", Integer.parseInt( contract ) ).get( 0 );
		// Sending this row's id edits it in place, closing it today and keeping its comment.
		ok( "contract", "UpdateContractService", "id", id, "cid", contract, "sid", service, "date1", day( -30 ), "date2", day( 0 ), "comment", "первая" );
		// without a service or a contract nothing is written
		ok( "contract", "UpdateContractService", "cid", contract, "date1", day( 0 ) );
		// The dates print as yyyy-MM-dd, which matches LocalDate.toString. The second period has
		// no comment, hence the trailing space.
		assertEquals( List.of( TODAY.minusDays( 30 ) + " " + TODAY + " первая", TODAY.plusDays( 1 ) + " " + TODAY.plusDays( 5 ) + " " ),
					  rows( "SELECT date1, date2, comment FROM contract_service WHERE cid=? ORDER BY date1", Integer.parseInt( contract ) ) );

		// A start after the end is refused.
		assertEquals( "Некорректно указан период!",
					  error( "contract", "UpdateContractService", "cid", contract, "sid", service, "date1", day( 5 ), "date2", day( 1 ) ) );
		// Closes the period up to ten days ago. Changing the period that starts thirty days back
		// to start twenty days back falls inside that closed period, and the error names the
		// closing date.
		PaymentServiceTest.setting( "closed.period.1.date", day( -10 ) );
		try
		{
			assertEquals( "Изменение в закрытом периоде (по " + day( -10 ) + ") запрещено",
						  error( "contract", "UpdateContractService", "id", id, "cid", contract, "sid", service, "date1", day( -20 ), "date2", day( 0 ) ) );
		}
		finally
		{
			// A null setting removes the closed period again for later tests.
			PaymentServiceTest.setting( "closed.period.1.date", null );
		}
	}

	@Test
	public void scriptLog()
		throws Exception
	{
		// Event script 6501 prints a line and then the payment sum.
		EventScriptServiceTest.script( 6501, "CA-журнал", "print( \"оплата\\n\" + event.getPayment().getSum().toPlainString() );" );
		EventScriptService links = TestServer.admin( EventScriptService.class );
		links.updateEventScriptLink( EventScriptServiceTest.link( "CA-журнал", PaymentEvent.class, 6501 ) );
		int linkId = EventScriptServiceTest.linkId( links, "CA-журнал" );
		int contract = PaymentServiceTest.contract( "CA-журнал" );
		try
		{
			PaymentService payments = TestServer.admin( PaymentService.class );
			int type = PaymentServiceTest.paymentType( payments, "CA-касса", 0, 0 );
			// Two payments fire the linked script twice, giving two log records.
			PaymentServiceTest.pay( payments, contract, type, TODAY, "10.00" );
			PaymentServiceTest.pay( payments, contract, type, TODAY, "20.00" );
		}
		finally
		{
			// The link and the script are removed before the log is read, which shows that the log
			// entries stay after the script itself is gone.
			links.deleteEventScriptLink( linkId );
			// other tests list all scripts
			links.deleteFunction( 6501 );
		}

		// The start is the first day of this month: on the 17th, 1 - 17 = -16 days back. With one
		// record per page, page 2 holds the second of the two records.
		Element data = ok( "contract", "ContractScriptLog", "cid", String.valueOf( contract ), "start", day( 1 - TODAY.getDayOfMonth() ),
						   "pageIndex", "2", "pageSize", "1" );
		Element table = (Element)data.getElementsByTagName( "table" ).item( 0 );
		assertEquals( List.of( "2", "2", "2" ), List.of( table.getAttribute( "pageCount" ), table.getAttribute( "recordCount" ), table.getAttribute( "pageIndex" ) ) );
		List<String> log = values( data, "table/data/row", "data" );
		assertEquals( 1, log.size() );
		// The line breaks come back as the literal text u000A. Either sum can land on page 2,
		// hence 10 or 20.
		assertTrue( log.get( 0 ).matches( "оплатаu000A(10|20)\\.00u000A" ), log.get( 0 ) );
		assertEquals( List.of( String.valueOf( contract ) ), values( data, "table/data/row", "cid" ) );
		assertEquals( List.of( "CA-журнал" ), values( data, "table/data/row", "title" ) );

		// without a start there is no month to read
		data = ok( "contract", "ContractScriptLog", "cid", String.valueOf( contract ) );
		// Without a start the answer still has a table, but with recordCount 0 and no rows.
		assertEquals( List.of( "0" ), values( data, "table", "recordCount" ) );
		assertEquals( 0, data.getElementsByTagName( "row" ).getLength() );
	}
}
