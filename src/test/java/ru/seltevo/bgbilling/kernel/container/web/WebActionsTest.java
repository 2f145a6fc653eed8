/*
 * Logs contracts in over HTTP and checks the XML and pages that the web-action servlet answers.
 * Browser keeps one HttpClient whose CookieManager holds the session, so after login() each later
 * request runs as that contract until a failed login ends the session. Notifications are inserted
 * with SQL, and their read flag is checked directly in the table, which shows what each operation
 * changed. CardModule installs the card module, adds an instance with its own card table, a
 * service and a payment type, and then sets up contracts and cards; each payment test builds its
 * own instance.
 */
package ru.seltevo.bgbilling.kernel.container.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.server.api.WebApiTest.contract;

import java.math.BigDecimal;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * The customers' web actions over HTTP: a contract logs in with its password and runs the actions of
 * the web menus through the server's web-action servlet (/webexecuter).
 */
public class WebActionsTest
{
	static final String PASSWORD = "secret1";

	/**
	 * A customer's browser: its session cookie keeps the contract logged in.
	 */
	static class Browser
	{
		/**
		 * One client per browser, so sessions from different tests stay apart.
		 */
		private final HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();

		HttpResponse<String> get( String query )
			throws Exception
		{
			// The query goes into the URL unencoded, so the values passed must already be valid in
			// a URL.
			return client.send( HttpRequest.newBuilder( URI.create( TestServer.url( "/webexecuter?" + query ) ) ).build(),
								HttpResponse.BodyHandlers.ofString() );
		}

		/** The answer of a request that must succeed: a page or the XML result. */
		String page( String query )
			throws Exception
		{
			HttpResponse<String> response = get( query );
			// The body doubles as the failure message, so a refused request shows the server's
			// answer.
			assertEquals( 200, response.statusCode(), response.body() );
			return response.body();
		}
	}

	static Browser login( String title )
		throws Exception
	{
		Browser browser = new Browser();
		// Credentials and an action go in one request, and the session cookie it sets keeps later
		// requests logged in.
		browser.page( "login=" + title + "&password=" + PASSWORD + "&action=Contracts" );
		return browser;
	}

	static int notification( int contractId, String title, String text )
		throws Exception
	{
		TestServer.sql( "INSERT INTO contract_notification (cid, dt, title, text) VALUES (?, NOW(), ?, ?)", contractId, title, text );
		// The new row has the highest id, as long as no other row is added in between.
		return ((Number)TestServer.query( "SELECT MAX(id) FROM contract_notification" ).get( 0 ).get( 0 )).intValue();
	}

	static boolean read( int notificationId )
		throws Exception
	{
		// If the row were deleted, get(0) would throw, so a successful read also shows the row
		// still exists.
		return (Boolean)TestServer.query( "SELECT is_read FROM contract_notification WHERE id=?", notificationId ).get( 0 ).get( 0 );
	}

	@Test
	public void customerActions()
		throws Exception
	{
		int contractId = contract( "W-actions", PASSWORD );
		CustomerService customers = TestServer.admin( CustomerService.class );
		int customerId = customers.customerNewSet( contractId );
		customers.customerParameterUpdate( customerId, "/customer/last_name", "Иванов" );
		customers.customerParameterUpdate( customerId, "/customer/first_name", "Пётр" );
		Browser browser = login( "W-actions" );

		String result = browser.page( "action=Contracts" );
		// Without getBody the action answers an XML descriptor with a title and a JSP; with
		// getBody it returns the rendered page.
		assertTrue( result.contains( "<data status=\"ok\"><pageTitle>Клиент. Договоры</pageTitle><jspPage>contract/contracts.jsp</jspPage></data>" ), result );
		assertTrue( browser.page( "action=Contracts&getBody=true" ).contains( "<span class=\"contract\">W-actions</span>" ) );
		String customer = browser.page( "action=Contracts&operation=customer" );
		// The last and first names come from the customer parameters set above.
		assertTrue( customer.contains( "<td class=\"customerFioLast\">Иванов</td>" ) && customer.contains( "<td class=\"customerFioFirst\">Пётр</td>" ), customer );
		// The page shows the contract title upper-cased.
		assertTrue( browser.page( "action=Contracts&operation=changeContract" ).contains( "Переключение на договор W-ACTIONS" ) );

		int first = notification( contractId, "Плановые работы", "Сеть не работает с 2 до 4" );
		int second = notification( contractId, "Новый тариф", "Тариф <Быстрый>" );
		assertTrue( browser.page( "action=Notification" ).contains( "<pageTitle>Уведомления</pageTitle>" ) );
		String list = browser.page( "action=Notification&operation=list" );
		// The list is newest first, so the second notification comes before the first.
		assertTrue( list.contains( ">Плановые работы</a>" ) && list.contains( ">Новый тариф</a>" ) && list.indexOf( "Новый тариф" ) < list.indexOf( "Плановые работы" ), list );
		// Opening a notification escapes its text and marks only that one as read.
		assertTrue( browser.page( "action=Notification&operation=notification&id=" + second ).contains( "Тариф &lt;Быстрый&gt;" ) );
		assertTrue( read( second ) );
		assertFalse( read( first ) );
		// Delete answers with the list, now without the deleted notification.
		list = browser.page( "action=Notification&operation=delete&id=" + second );
		assertTrue( list.contains( "Плановые работы" ) && !list.contains( "Новый тариф" ), list );
	}

	@Test
	public void notificationsOfOtherContracts()
		throws Exception
	{
		int other = notification( contract( "W-other", PASSWORD ), "Чужое", "Чужой текст" );
		contract( "W-own", PASSWORD );
		Browser browser = login( "W-own" );
		// A contract sees neither the list entry nor the text of another contract's notification.
		assertFalse( browser.page( "action=Notification&operation=list" ).contains( "Чужое" ) );
		assertTrue( browser.page( "action=Notification&operation=notification&id=" + other ).contains( "Уведомление не найдено" ) );
		assertFalse( read( other ) );
		browser.page( "action=Notification&operation=delete&id=" + other );
		// read() still finds the row unread after the delete, so the other contract's notification
		// was neither removed nor marked.
		assertFalse( read( other ) );
		// Without an id, the notification is not found either.
		assertTrue( browser.page( "action=Notification&operation=notification" ).contains( "Уведомление не найдено" ) );
	}

	@Test
	public void login()
		throws Exception
	{
		contract( "W-login", PASSWORD );
		Browser browser = new Browser();
		HttpResponse<String> response = browser.get( "action=Contracts" );
		// A request without a session gets 401 and an XML error, and wrong passwords and unknown
		// logins get the same status.
		assertEquals( 401, response.statusCode() );
		assertTrue( response.body().contains( "<data status=\"error\"><message>Неверный логин или пароль</message></data>" ), response.body() );
		assertEquals( 401, browser.get( "login=W-login&password=wrong&action=Contracts" ).statusCode() );
		assertEquals( 401, browser.get( "login=W-nobody&password=" + PASSWORD + "&action=Contracts" ).statusCode() );

		// the session gets a new id at login
		HttpResponse<String> loggedIn = browser.get( "login=W-login&password=" + PASSWORD + "&action=Contracts" );
		assertEquals( 200, loggedIn.statusCode() );
		assertTrue( loggedIn.headers().firstValue( "Set-Cookie" ).isPresent() );
		// The cookie just set keeps this next request logged in.
		browser.page( "action=Contracts" );
		// a failed login logs the session out
		assertEquals( 401, browser.get( "login=W-login&password=wrong&action=Contracts" ).statusCode() );
		assertEquals( 401, browser.get( "action=Contracts" ).statusCode() );

		// a password stored as its digest
		TestServer.sql( "UPDATE contract SET pswd=? WHERE title='W-login'", Utils.getDigest( "digested", "utf-8" ) );
		// The typed plain password is accepted against the digest stored with utf-8.
		browser.page( "login=W-login&password=digested&action=Contracts" );
	}

	@Test
	public void actionsAndOperations()
		throws Exception
	{
		contract( "W-operations", PASSWORD );
		Browser browser = login( "W-operations" );
		HttpResponse<String> response = browser.get( "action=Nothing" );
		// An unknown action gets 404, and its name appears in the message.
		assertEquals( 404, response.statusCode() );
		assertTrue( response.body().contains( "<message>Действие Nothing не найдено</message>" ), response.body() );
		// an action is looked for in the menu of the request's module only
		assertEquals( 404, browser.get( "action=CardPayment" ).statusCode() );
		// An unknown operation of a known action still answers 200, with an error status in the
		// XML; wait and getContract are refused the same way.
		assertTrue( browser.page( "action=Contracts&operation=nothing" ).contains( "<data status=\"error\"><message>Операция nothing не найдена</message></data>" ) );
		assertTrue( browser.page( "action=Contracts&operation=wait" ).contains( "<message>Операция wait не найдена</message>" ) );
		assertTrue( browser.page( "action=Contracts&operation=getContract" ).contains( "<message>Операция getContract не найдена</message>" ) );
	}

	/**
	 * The card module's instance (its cards in card_&lt;id&gt;), a service of it that the paying contract
	 * has, and a payment type for the cards.
	 */
	record CardModule( int moduleId, int serviceId, int paymentType )
	{
		static CardModule create()
			throws Exception
		{
			// INSERT IGNORE keeps an existing module row, so create() can run in more than one
			// test.
			TestServer.sql( "INSERT IGNORE INTO installed_modules (name, type, title, package_server) VALUES ('card', 'module', 'Карты оплаты', 'ru.seltevo.bgbilling.modules.card.server')" );
			EventProcessor.getInstance().publish( new ModulesChangedEvent( 0, true ) );
			ModuleService modules = TestServer.admin( ModuleService.class );
			int moduleId = modules.moduleAdd( "card", "Карты оплаты" );
			// The schema already holds card_1, and any other instance gets a copy of its layout.
			if( moduleId != 1 )
			{
				TestServer.sql( "CREATE TABLE card_" + moduleId + " LIKE card_1" );
			}
			// A contract must have this service for its cards to be accepted, as cardRules shows.
			int serviceId = modules.serviceUpdate( new Service().setId( -1 ).setModuleId( moduleId ).setTitle( "Пополнение картой" ).setUsing( true ) );
			return new CardModule( moduleId, serviceId, PaymentServiceTest.paymentType( TestServer.admin( PaymentService.class ), "Карта оплаты", 0, 0 ) );
		}

		/** A contract that has the module and its service, and a browser logged in as it. */
		Browser customer( String title )
			throws Exception
		{
			int contractId = contract( title, PASSWORD );
			TestServer.admin( ContractService.class ).contractModuleAdd( contractId, List.of( moduleId ) );
			// The service starts a month back, so it is in force today.
			TestServer.sql( "INSERT INTO contract_service (cid, sid, date1) VALUES (?, ?, ?)", contractId, serviceId, LocalDate.now().minusMonths( 1 ) );
			return login( title );
		}

		/** A card valid from yesterday to today. */
		int card( String code, String pin, long summa, int status )
			throws Exception
		{
			TestServer.sql( "INSERT INTO card_" + moduleId + " (code, pin, date1, date2, status, sid, pt, summa) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", code, pin,
							LocalDate.now().minusDays( 1 ), LocalDate.now(), status, serviceId, paymentType, summa );
			// The id is looked up by code, so codes must not repeat within the instance's table.
			return ((Number)TestServer.query( "SELECT id FROM card_" + moduleId + " WHERE code=?", code ).get( 0 ).get( 0 )).intValue();
		}

		String pay( Browser browser, String code, String pin )
			throws Exception
		{
			// mid selects the card module instance; without it the action is not found.
			return browser.page( "action=CardPayment&mid=" + moduleId + "&operation=pay&card=" + code + "&pin=" + pin );
		}

		int status( int cardId )
			throws Exception
		{
			return ((Number)TestServer.query( "SELECT status FROM card_" + moduleId + " WHERE id=?", cardId ).get( 0 ).get( 0 )).intValue();
		}
	}

	@Test
	public void payByCard()
		throws Exception
	{
		CardModule cards = CardModule.create();
		Browser browser = cards.customer( "W-card" );
		// Status 1 marks a card as usable.
		int first = cards.card( "7001", "1111", 100, 1 );
		int second = cards.card( "7002", "2222", 50, 1 );
		int third = cards.card( "7003", "3333", 70, 1 );

		String page = browser.page( "action=CardPayment&mid=" + cards.moduleId() + "&getBody=true" );
		assertTrue( page.contains( "<h1>Оплата картой</h1>" ) && page.contains( "name=\"operation\" value=\"pay\"" ), page );
		String paid = cards.pay( browser, "7001", "1111" );
		assertTrue( paid.contains( "<data status=\"ok\"><result>ok</result></data>" ), paid );
		cards.pay( browser, "7002", "2222" );
		assertTrue( cards.pay( browser, "7003", "0000" ).contains( "<message>Неверно введен пароль!</message>" ) );

		int contractId = TestServer.admin( ContractService.class ).contractByTitle( "W-card" ).getId();
		List<Payment> payments = TestServer.admin( PaymentService.class ).paymentList( contractId, new Period(), 0 ).getList();
		// Each payment's comment is N followed by the card id, and its sum is the card's; a wrong
		// payment type appends ? to the line.
		assertEquals( List.of( "N " + first + " 100.00", "N " + second + " 50.00" ), payments.stream().sorted( Comparator.comparing( Payment::getId ) )
			.map( p -> p.getComment() + " " + p.getSum() + (p.getTypeId() == cards.paymentType() ? "" : " ?") ).toList() );
		// Paid cards move to status 3, while the card refused for a wrong pin stays at 1.
		assertEquals( List.of( 3, 3, 1 ), List.of( cards.status( first ), cards.status( second ), cards.status( third ) ) );
		// This month's summa2 is 100 plus 50.
		assertEquals( new BigDecimal( "150.00" ), TestServer.query( "SELECT summa2 FROM contract_balance WHERE cid=? AND yy=YEAR(NOW()) AND mm=MONTH(NOW())", contractId ).get( 0 ).get( 0 ) );
	}

	@Test
	public void cardRules()
		throws Exception
	{
		CardModule cards = CardModule.create();
		Browser browser = cards.customer( "W-card-rules" );
		cards.card( "8001", "1111", 10, 1 );
		cards.card( "8002", "2222", 10, 0 );
		cards.card( "8003", "3333", 10, 3 );
		// This card's pin is stored as the cp1251 digest of 4444, and the typed 4444 still matches
		// it.
		cards.card( "8004", Utils.getDigest( "4444", "cp1251" ), 10, 1 );
		// 8001 now ended yesterday, so it is outside its period.
		TestServer.sql( "UPDATE card_" + cards.moduleId() + " SET date2=? WHERE code='8001'", LocalDate.now().minusDays( 1 ) );

		// The empty pin is reported ahead of the period, although 8001 is already expired.
		assertTrue( cards.pay( browser, "8001", "" ).contains( "<message>Введите пароль!</message>" ) );
		assertTrue( cards.pay( browser, "8999", "1111" ).contains( "<message>Карты с НОМЕРОМ 8999 не существует!</message>" ) );
		assertTrue( cards.pay( browser, "8001", "1111" ).contains( "<message>Истек или не наступил период использования карты!</message>" ) );
		// Status 0 blocks a card and status 3 refuses it as already used; 8004 reaches status 3 by
		// its first payment and is refused the second time.
		assertTrue( cards.pay( browser, "8002", "2222" ).contains( "<message>Карта заблокирована!</message>" ) );
		assertTrue( cards.pay( browser, "8003", "3333" ).contains( "<message>Карта активирована для баланса!</message>" ) );
		assertTrue( cards.pay( browser, "8004", "4444" ).contains( "<result>ok</result>" ) );
		assertTrue( cards.pay( browser, "8004", "4444" ).contains( "<message>Карта активирована для баланса!</message>" ) );

		// a contract without the card's service, and one without the module
		contract( "W-card-noservice", PASSWORD );
		Browser noService = login( "W-card-noservice" );
		// This contract has the module but no contract_service row, so its card payment is
		// refused.
		TestServer.admin( ContractService.class ).contractModuleAdd( TestServer.admin( ContractService.class ).contractByTitle( "W-card-noservice" ).getId(), List.of( cards.moduleId() ) );
		cards.card( "8005", "5555", 10, 1 );
		assertTrue( cards.pay( noService, "8005", "5555" ).contains( "<message>Данный контракт не может быть пополнен этой картой!</message>" ) );
		contract( "W-card-nomodule", PASSWORD );
		Browser noModule = login( "W-card-nomodule" );
		// Without the module, both payment and autopayment are refused, while the contract that
		// has the module gets ok.
		assertTrue( cards.pay( noModule, "8005", "5555" ).contains( "<message>Оплата не доступна, модуль не подключен на договор.</message>" ) );
		assertTrue( noModule.page( "action=CardPayment&mid=" + cards.moduleId() + "&operation=autopayment" )
							.contains( "<message>Операция не доступна, модуль не подключен на договор.</message>" ) );
		assertTrue( browser.page( "action=CardPayment&mid=" + cards.moduleId() + "&operation=autopayment" ).contains( "status=\"ok\"" ) );
		assertTrue( browser.page( "action=CardPayment&mid=" + cards.moduleId() + "&operation=check&getBody=true" ).contains( "<h1>Оплата картой</h1>" ) );
	}
}
