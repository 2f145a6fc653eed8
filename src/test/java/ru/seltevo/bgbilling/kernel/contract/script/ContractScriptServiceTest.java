/*
 * Tests the contract script service against a TestServer: linking scripts to a contract for
 * periods, reading the log that linked event scripts write while payments run, and listing and
 * running additional actions that scripts offer. Scripts are created with fixed ids through the
 * event script test helpers and linked to event classes. Each test removes its links in a finally
 * block so later tests' payments or action requests do not run them.
 */
package ru.seltevo.bgbilling.kernel.contract.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.status.ContractStatusServiceTest.date;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jakarta.xml.ws.Holder;

import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalWebActionListEvent;
import ru.seltevo.bgbilling.kernel.script.EventScriptServiceTest;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class ContractScriptServiceTest
{
	/**
	 * Taken once, so every period in a run uses the same day even if the run crosses midnight.
	 */
	static final LocalDate TODAY = LocalDate.now();

	static Period period( LocalDate from, LocalDate to )
	{
		return new Period( date( from ), date( to ) );
	}

	@Test
	public void contractScripts()
		throws Exception
	{
		EventScriptServiceTest.script( 201, "Бонус", "" );
		EventScriptServiceTest.script( 202, "Уведомление", "" );
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "S-scripts" );
		ContractScriptService service = TestServer.admin( ContractScriptService.class );

		// Two links with different periods: a month from today with a comment, and an open one
		// from yesterday.
		service.contractScriptUpdate( new ContractScript().setContractId( contractId ).setScriptId( 202 ).setComment( "на месяц" )
			.setPeriod( period( TODAY, TODAY.plusMonths( 1 ) ) ) );
		service.contractScriptUpdate( new ContractScript().setContractId( contractId ).setScriptId( 201 ).setPeriod( period( TODAY.minusDays( 1 ), null ) ) );
		// a reversed period is refused; no script or no start date saves nothing
		assertEquals( "Некорректно указан период!", fault( () -> service.contractScriptUpdate( new ContractScript().setContractId( contractId ).setScriptId( 201 )
			.setPeriod( period( TODAY, TODAY.minusDays( 1 ) ) ) ) ) );
		// Neither this call nor the next throws. The list below still has only the two links
		// above, so script -1 and a period with no start were not saved.
		service.contractScriptUpdate( new ContractScript().setContractId( contractId ).setScriptId( -1 ).setPeriod( period( TODAY, null ) ) );
		service.contractScriptUpdate( new ContractScript().setContractId( contractId ).setScriptId( 201 ).setPeriod( period( null, TODAY ) ) );

		List<ContractScript> list = service.contractScriptList( contractId );
		assertEquals( List.of( "Бонус", "Уведомление" ), list.stream().map( ContractScript::getScript ).toList() );
		assertNull( list.get( 0 ).getPeriod().getDateTo() );
		// Reading by id returns the comment and end date that were stored.
		ContractScript notice = service.contractScriptGet( list.get( 1 ).getId() );
		assertEquals( "на месяц", notice.getComment() );
		assertEquals( TODAY.plusMonths( 1 ), notice.getPeriod().getLocalDateTo() );

		// The fetched bean keeps its id, so the update changes that link in place. After the
		// delete, only it remains.
		service.contractScriptUpdate( notice.setComment( "до конца года" ) );
		service.contractScriptDelete( list.get( 0 ).getId() );
		list = service.contractScriptList( contractId );
		assertEquals( List.of( "до конца года" ), list.stream().map( ContractScript::getComment ).toList() );
	}

	@Test
	public void scriptLog()
		throws Exception
	{
		// The script prints each payment's sum and throws for a negative one, so the log gets both
		// normal entries and an error entry.
		EventScriptServiceTest.script( 203, "Журнал оплаты", "print( \"оплата \" + event.getPayment().getSum().toPlainString() );\n"
														  + "if( event.getPayment().getSum().signum() < 0 ) throw new IllegalStateException( \"отрицательная сумма\" );" );
		EventScriptService links = TestServer.admin( EventScriptService.class );
		// Linked to PaymentEvent, so each payment below runs the script once.
		links.updateEventScriptLink( EventScriptServiceTest.link( "Журнал оплаты", PaymentEvent.class, 203 ) );
		int linkId = EventScriptServiceTest.linkId( links, "Журнал оплаты" );
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "S-log" );
		try
		{
			PaymentService payments = TestServer.admin( PaymentService.class );
			int type = PaymentServiceTest.paymentType( payments, "S-cash", 0, 0 );
			PaymentServiceTest.pay( payments, contractId, type, TODAY, "10.00" );
			PaymentServiceTest.pay( payments, contractId, type, TODAY, "20.00" );
			// the script's error is written to the log; the payment stays
			PaymentServiceTest.pay( payments, contractId, type, TODAY, "-5.00" );
			// All three payments exist, including the one whose script run failed.
			assertEquals( 3, payments.paymentList( contractId, new Period(), 1 ).getList().size() );
		}
		finally
		{
			// Unlinked so payments in other tests do not run the script.
			links.deleteEventScriptLink( linkId );
		}

		ContractScriptService service = TestServer.admin( ContractScriptService.class );
		// From the first day of the current month, open-ended, which covers today's payments.
		Period month = period( TODAY.withDayOfMonth( 1 ), null );
		assertEquals( List.of( "Журнал оплаты" ), service.getScriptLogTitleList( contractId, month ) );
		// Page 1 of size 2: all three records are counted, but only two are returned. They come
		// back in reverse order of the payments, -5.00 first.
		Holder<Page> page = new Holder<>( new Page( 1, 2 ) );
		List<ContractScriptLog> log = service.getScriptLogList( contractId, month, "Журнал оплаты", page );
		assertEquals( 3, page.value.getRecordCount() );
		// The error entry holds the printed line followed by the exception's class and message.
		assertEquals( List.of( "оплата -5.00\njava.lang.IllegalStateException: отрицательная сумма", "оплата 20.00\n" ),
					  log.stream().map( ContractScriptLog::getData ).toList() );
		assertEquals( contractId, log.get( 0 ).getContractId() );
		// A title with no log gives an empty list, and a null page is accepted.
		assertTrue( service.getScriptLogList( contractId, month, "Другой", null ).isEmpty() );
		// a month without a log has no records
		assertTrue( service.getScriptLogTitleList( contractId, period( TODAY.minusYears( 1 ), null ) ).isEmpty() );
		// An empty Period is refused.
		assertEquals( "Недопустимый аргумент", fault( () -> service.getScriptLogTitleList( contractId, new Period() ) ) );
	}

	@Test
	public void additionalActions()
		throws Exception
	{
		// Prefixed to the script texts so they can construct AdditionalContractAction.
		String action = "import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;\n";
		// The operator list offers actions 1 and 2. The cabinet list offers 3 only when the params
		// carry lang "ru". The action script reports the action, the contract, and the language if
		// params exist.
		EventScriptServiceTest.script( 211, "Действия оператора", action + "event.addAction( new AdditionalContractAction( 1, \"Обещанный платёж\" ) );\n"
																		+ "event.addAction( new AdditionalContractAction( 2, \"Сброс пароля\" ) );" );
		EventScriptServiceTest.script( 212, "Действия кабинета", action + "if( \"ru\".equals( event.getParams().get( \"lang\" ) ) )\n"
																		+ "  event.addAction( new AdditionalContractAction( 3, \"Смена тарифа\" ) );" );
		EventScriptServiceTest.script( 213, "Выполнение действия", "event.setReport( \"действие \" + event.getActionId() + \" договора \" + event.getContractId()"
																   + " + ( event.getParams() != null ? \" \" + event.getParams().get( \"lang\" ) : \"\" ) );" );
		EventScriptService links = TestServer.admin( EventScriptService.class );
		links.updateEventScriptLink( EventScriptServiceTest.link( "Действия оператора", GetAdditionalActionListEvent.class, 211 ) );
		links.updateEventScriptLink( EventScriptServiceTest.link( "Действия кабинета", GetAdditionalWebActionListEvent.class, 212 ) );
		links.updateEventScriptLink( EventScriptServiceTest.link( "Выполнение действия", AdditionalActionEvent.class, 213 ) );
		try
		{
			int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "S-actions" );
			ContractScriptService service = TestServer.admin( ContractScriptService.class );
			MapHolder<String, String> ru = new MapHolder<>( Map.of( "lang", "ru" ) );

			// With false, the list comes from the operator list event; with true, from the web
			// list event.
			assertEquals( List.of( "Обещанный платёж", "Сброс пароля" ), service.additionalContractActionList( contractId, false, null ).stream().map( IdTitle::getTitle ).toList() );
			// The two-argument form returns the actions themselves, with their ids in the order
			// the script added them.
			assertEquals( List.of( 1, 2 ), service.additionalContractActionList( contractId, false ).stream().map( AdditionalContractAction::getId ).toList() );
			assertEquals( List.of( "Смена тарифа" ), service.additionalContractActionList( contractId, true, ru ).stream().map( IdTitle::getTitle ).toList() );
			// Without params the cabinet script adds nothing.
			assertTrue( service.additionalContractActionList( contractId, true, null ).isEmpty() );

			// On the operator side the report has no language, so that script saw no params even
			// though ru was passed. On the web side it gets them.
			assertEquals( "действие 2 договора " + contractId, service.additionalContractActionInvoke( contractId, 2, false, ru ).getReport() );
			assertEquals( "действие 3 договора " + contractId + " ru", service.additionalContractActionInvoke( contractId, 3, true, ru ).getReport() );
			// an action the contract is not offered, and bad ids
			assertEquals( "Действие не разрешено!", fault( () -> service.additionalContractActionInvoke( contractId, 3, false, ru ) ) );
			assertEquals( "Действие не разрешено!", fault( () -> service.additionalContractActionInvoke( contractId, 1, true, ru ) ) );
			// Contract id 0 is refused before any script runs.
			assertEquals( "Недопустимый аргумент", fault( () -> service.additionalContractActionInvoke( 0, 1, false, null ) ) );
		}
		finally
		{
			// Links are found again by title, since their ids were not kept.
			for( String title : List.of( "Действия оператора", "Действия кабинета", "Выполнение действия" ) )
			{
				links.deleteEventScriptLink( EventScriptServiceTest.linkId( links, title ) );
			}
		}
	}
}
