/*
 * Makes payments the event, links them to scripts in the script table, and checks that the linked
 * script ran by reading the text contract parameter it writes. The helpers insert scripts
 * directly, build links whose event key is "0_" and the event class name, and find a saved link's
 * id by its title, because the id is read back by title and not taken from the save call. Tests
 * also check which links the service refuses, how it lists event types of the kernel, a module and
 * a plugin, and what deleteFunction leaves in the backups. All tests share one database, and the
 * scripts have fixed ids.
 */
package ru.seltevo.bgbilling.kernel.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.ContractParameterServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class EventScriptServiceTest
{
	/**
	 * A library is addressed by appending its name, so the one saved in paymentRunsLinkedScript is
	 * LIBRARY + "payments".
	 */
	static final String LIBRARY = "bgbs://ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary/";

	/** A script of the script table (no service of the build writes them). */
	public static void script( int id, String title, String text )
		throws Exception
	{
		// REPLACE lets the same id be written again without a duplicate-key error.
		TestServer.sql( "REPLACE INTO script (id, title, script) VALUES (?, ?, ?)", id, title, text );
	}

	/** A link of the event of class eventClass (module 0) to the script, run by the base class. */
	public static EventScriptLink link( String title, Class<?> eventClass, int scriptId )
	{
		return new EventScriptLink().setTitle( title ).setEventKey( "0_" + eventClass.getName() ).setClassName( EventScriptBase.class.getName() )
			.setScriptId( scriptId ).setEnable( true );
	}

	/** The id of the link titled title. */
	public static int linkId( EventScriptService service, String title )
		throws Exception
	{
		// Takes the first link with exactly this title and throws when none has it.
		return service.getEventLinks().stream().filter( l -> l.getTitle().equals( title ) ).findFirst().orElseThrow().getId();
	}

	@Test
	public void paymentRunsLinkedScript()
		throws Exception
	{
		int parameter = ContractParameterServiceTest.parameter( "Последняя оплата", EntitySpecAttrType.TEXT );
		// noteOf uses the variable unit without declaring it, so a script that includes the
		// library must define unit first.
		TestServer.sql( "INSERT INTO script_library (name, title, script) VALUES ('payments', 'Платежи', ?)",
						"String noteOf( payment ) { return \"оплата \" + payment.getSum().stripTrailingZeros().toPlainString() + unit; }" );
		script( 105, "Единица", "String unit = \" руб.\";" );
		// Script 105 is included first, so unit is defined before the library's noteOf uses it.
		script( 101, "Отметка оплаты", "includeBGBS( \"bgbs://seltevo.billing.server.script.bean.Function/105\" );\n"
									   + "includeBGBS( \"" + LIBRARY + "payments\" );\n"
									   + "utils.addContractParameter( event.getContractId(), " + parameter + ", noteOf( event.getPayment() ) );\n"
									   + "print( \"отмечено\" );" );

		EventScriptService service = TestServer.admin( EventScriptService.class );
		service.updateEventScriptLink( link( "Оплата в параметр", PaymentEvent.class, 101 ) );
		int linkId = linkId( service, "Оплата в параметр" );
		// The link is deleted in finally even when an assertion fails, so payments in other tests
		// do not run script 101.
		try
		{
			PaymentService payments = TestServer.admin( PaymentService.class );
			int type = PaymentServiceTest.paymentType( payments, "E-cash", 0, 0 );
			ContractService contracts = TestServer.admin( ContractService.class );
			int first = ContractServiceTest.create( contracts, "E-pay-1" );
			int second = ContractServiceTest.create( contracts, "E-pay-2" );
			PaymentServiceTest.pay( payments, first, type, LocalDate.now(), "150" );
			PaymentServiceTest.pay( payments, second, type, LocalDate.now(), "20" );
			// The second contract is paid twice, and the parameter keeps the last note.
			PaymentServiceTest.pay( payments, second, type, LocalDate.now(), "35.5" );

			// stripTrailingZeros turns 150 into 1.5E+2, and toPlainString prints it as "150"; 35.5
			// stays "35.5".
			assertEquals( "оплата 150 руб.", ((EntityAttrText)contracts.contractParameterGet( first, parameter )).getValue() );
			assertEquals( "оплата 35.5 руб.", ((EntityAttrText)contracts.contractParameterGet( second, parameter )).getValue() );

			// a link without a class is refused, and the saved one is unchanged
			assertEquals( "Не указано имя класса.", ContractServiceTest.fault( () -> service.updateEventScriptLink( link( "Без класса", PaymentEvent.class, 101 ).setClassName( "" ) ) ) );
			// The refused link was not saved, so script 101 still has only one link.
			assertEquals( List.of( "Оплата в параметр" ), service.getEventLinksByScript( 101 ).stream().map( EventScriptLink::getTitle ).toList() );
		}
		finally
		{
			service.deleteEventScriptLink( linkId );
		}
		assertNull( service.getEventScriptLink( linkId ) );
	}

	@Test
	public void linkRules()
		throws Exception
	{
		EventScriptService service = TestServer.admin( EventScriptService.class );
		// NO_SELECT in place of a class name is refused with the same message as an empty class
		// name.
		assertEquals( "Не указано имя класса.", ContractServiceTest.fault( () -> service.updateEventScriptLink( link( "Л", PaymentEvent.class, 0 )
			.setClassName( EventScriptService.NO_SELECT ) ) ) );
		// An event key of only a blank is refused as if it were missing.
		assertEquals( "Не указано событие.", ContractServiceTest.fault( () -> service.updateEventScriptLink( link( "Л", PaymentEvent.class, 0 ).setEventKey( " " ) ) ) );
		assertEquals( "Не указано имя скрипта.", ContractServiceTest.fault( () -> service.updateEventScriptLink( link( "", PaymentEvent.class, 0 ) ) ) );
		// A negative script id is refused.
		assertEquals( "Недопустимый аргумент", ContractServiceTest.fault( () -> service.getEventLinksByScript( -2 ) ) );
	}

	/**
	 * A disabled link does not run; enabled, it runs from the next event on; deleted, it no longer
	 * runs.
	 */
	@Test
	public void linkChanges()
		throws Exception
	{
		int parameter = ContractParameterServiceTest.parameter( "Сумма оплаты", EntitySpecAttrType.TEXT );
		script( 102, "Сумма оплаты", "utils.addContractParameter( event.getContractId(), " + parameter + ", event.getPayment().getSum().toPlainString() );" );
		EventScriptService service = TestServer.admin( EventScriptService.class );
		// The link is saved disabled, then read back so that it can later be enabled under the
		// same id.
		service.updateEventScriptLink( link( "Сумма в параметр", PaymentEvent.class, 102 ).setEnable( false ) );
		EventScriptLink saved = service.getEventScriptLink( linkId( service, "Сумма в параметр" ) );

		PaymentService payments = TestServer.admin( PaymentService.class );
		int type = PaymentServiceTest.paymentType( payments, "L-cash", 0, 0 );
		ContractService contracts = TestServer.admin( ContractService.class );
		int contractId = ContractServiceTest.create( contracts, "L-pay" );
		PaymentServiceTest.pay( payments, contractId, type, LocalDate.now(), "1.00" );
		// The link is disabled, so this payment leaves the parameter unset.
		assertNull( contracts.contractParameterGet( contractId, parameter ) );

		// Saving the same object with enable true updates the existing link, because it keeps its
		// id.
		service.updateEventScriptLink( saved.setEnable( true ) );
		PaymentServiceTest.pay( payments, contractId, type, LocalDate.now(), "2.00" );
		// This script calls toPlainString without stripTrailingZeros, so the scale of the sum
		// stays and "2.00" is written.
		assertEquals( "2.00", ((EntityAttrText)contracts.contractParameterGet( contractId, parameter )).getValue() );

		service.deleteEventScriptLink( saved.getId() );
		PaymentServiceTest.pay( payments, contractId, type, LocalDate.now(), "3.00" );
		// The payment of 3.00 after deletion leaves the earlier value.
		assertEquals( "2.00", ((EntityAttrText)contracts.contractParameterGet( contractId, parameter )).getValue() );
	}

	@Test
	public void eventTypes()
		throws Exception
	{
		// One module and one plugin are registered, so both kinds of prefix can be checked.
		TestServer.sql( "INSERT INTO installed_modules (name, type, title, package_server) VALUES ('es-voice', 'module', 'Телефония', 'x'), ('es-bonus', 'plugin', 'Бонусы', 'y')" );
		EventProcessor.getInstance().publish( new ModulesChangedEvent( 0, true ) );
		// moduleAdd returns the instance id, which becomes the mid of the module's event type as
		// text.
		int voice = TestServer.admin( ModuleService.class ).moduleAdd( "es-voice", "Телефония офиса" );
		int bonus = ((Number)TestServer.query( "SELECT id FROM installed_modules WHERE name='es-bonus'" ).get( 0 ).get( 0 )).intValue();
		// A plugin's mid is "p" followed by its installed_modules id; its type has event_id "7"
		// and event_mode 1.
		TestServer.sql( "INSERT INTO script_event_type (mid, event_id, title, event_mode) VALUES (?, 'ru.example.CallEvent', 'Звонок', 0), (?, '7', 'Начисление бонуса', 1)",
						String.valueOf( voice ), "p" + bonus );

		EventScriptService service = TestServer.admin( EventScriptService.class );
		List<String> all = service.getEventTypeList( -1, false ).stream().map( EventType::getTitle ).toList();
		// kernel types keep their titles, a module's and a plugin's are prefixed with its title
		assertTrue( all.containsAll( List.of( "Платёж", "Модуль Телефония офиса => Звонок", "Плагин Бонусы => Начисление бонуса" ) ), all.toString() );
		// With 1 as the first argument, the list holds only the plugin's type.
		assertEquals( List.of( "Плагин Бонусы => Начисление бонуса" ), service.getEventTypeList( 1, false ).stream().map( EventType::getTitle ).toList() );
		// the older types have a number for their event
		assertTrue( service.getEventTypeList( -1, true ).stream().noneMatch( t -> t.getEventId().equals( "7" ) ) );
		// With true, exactly one type fewer is listed, the one with event_id "7".
		assertEquals( all.size() - 1, service.getEventTypeList( -1, true ).size() );
		// Looking up by the payment event's class name finds only the kernel type.
		assertEquals( List.of( "Платёж" ), service.getEventTypesByEventId( PaymentEvent.class.getName() ).stream().map( EventType::getTitle ).toList() );
	}

	@Test
	public void deleteFunction()
		throws Exception
	{
		script( 104, "Удаляемый", "print( 1 );" );
		// Two backups of type 1 and one of type 3 are stored for the script.
		TestServer.sql( "INSERT INTO script_backup (script_id, type, title, script) VALUES (104, 1, 'копия 1', 'print( 0 );'), (104, 1, 'копия 2', ''), (104, 3, 'библиотеки', '')" );
		EventScriptService service = TestServer.admin( EventScriptService.class );
		assertTrue( service.getScriptList().stream().anyMatch( s -> s.getTitle().equals( "Удаляемый" ) ) );
		service.deleteFunction( 104 );
		assertTrue( service.getScriptList().stream().noneMatch( s -> s.getTitle().equals( "Удаляемый" ) ) );
		// Deleting the script removes its type 1 backups and keeps the type 3 one.
		assertEquals( List.of( List.of( 3 ) ), TestServer.query( "SELECT type FROM script_backup WHERE script_id=104" ) );
	}
}
