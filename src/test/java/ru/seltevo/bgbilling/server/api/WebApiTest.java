/*
 * Runs the /webapi endpoint end to end. Each test creates contracts and their data through the
 * admin SOAP services or plain SQL, then calls operations over HTTP and checks the JSON answers.
 * call is the single entry point and requires status 200 even for failures, because errors come
 * back as JSON objects with error and message fields. Money amounts are compared as text through
 * the SUM pattern. loginModes changes server settings that persist between tests and resets them
 * in finally.
 */
package ru.seltevo.bgbilling.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.status.ContractStatusServiceTest.date;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.ContractParameterServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * The web API over HTTP (/webapi?operation=...): a contract's login with its password, its parameters,
 * balance, payments, tariffs and options, and news, each answered as a JSON object.
 */
public class WebApiTest
{
	/**
	 * Amounts are formatted with grouping and exactly two decimals, so 127.5 becomes "127.50" and
	 * 7 becomes "7.00". The separator characters follow the JVM's default locale.
	 */
	static final DecimalFormat SUM = new DecimalFormat( "###,###,###,###.00" );

	static JSONObject call( String query )
		throws Exception
	{
		HttpResponse<String> response = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( TestServer.url( "/webapi?" + query ) ) ).build(),
																		 HttpResponse.BodyHandlers.ofString() );
		// The body is passed as the assertion message, so a failed status shows what the server
		// said.
		assertEquals( 200, response.statusCode(), response.body() );
		return new JSONObject( response.body() );
	}

	/** The values of key of each object of the array. */
	static List<?> values( JSONArray array, String key )
	{
		// Each element of toList is a Map because the array holds objects; a missing key puts null
		// in the list, which Stream.toList accepts.
		return array.toList().stream().map( item -> ((Map<?, ?>)item).get( key ) ).toList();
	}

	public static int contract( String title, String password )
		throws Exception
	{
		int contractId = PaymentServiceTest.contract( title );
		// The contract is created by the payment test's helper, then gets the password that login
		// checks.
		TestServer.admin( ContractService.class ).contractPasswordUpdate( contractId, password, false );
		return contractId;
	}

	@Test
	public void webApi()
		throws Exception
	{
		int contractId = contract( "WA-main", "secret2" );
		String id = "&contractId=" + contractId;
		assertEquals( Map.of( "contractId", contractId, "contractTitle", "WA-main" ), call( "operation=login&login=WA-main&password=secret2" ).toMap() );
		// The same login with the wrong password gives error 2.
		assertEquals( Map.of( "error", 2, "message", "Ошибка пароля" ), call( "operation=login&login=WA-main&password=secret3" ).toMap() );

		ContractService contracts = TestServer.admin( ContractService.class );
		int phone = ContractParameterServiceTest.parameter( "WA-phone", EntitySpecAttrType.TEXT );
		EntityAttrText text = new EntityAttrText();
		text.setEntityId( contractId );
		text.setEntitySpecAttrId( phone );
		text.setValue( "555-01-02" );
		contracts.contractParameterTextUpdate( contractId, text );
		// The answer may list other parameters too, and ids come back as strings, so the phone
		// parameter is picked by String.valueOf(phone).
		Map<?, ?> parameter = call( "operation=contractParameters" + id ).getJSONArray( "contractParameters" ).toList().stream().map( Map.class::cast )
			.filter( item -> item.get( "id" ).equals( String.valueOf( phone ) ) ).findFirst().orElseThrow();
		assertEquals( "WA-phone 555-01-02", parameter.get( "title" ) + " " + parameter.get( "value" ) );

		PaymentService payments = TestServer.admin( PaymentService.class );
		int type = PaymentServiceTest.paymentType( payments, "WA-касса", 0, 0 );
		LocalDate today = LocalDate.now();
		PaymentServiceTest.pay( payments, contractId, type, today.minusMonths( 1 ), "100" );
		PaymentServiceTest.pay( payments, contractId, type, today, "20.5" );
		PaymentServiceTest.pay( payments, contractId, type, today, "7" );
		// The balance includes all three payments, last month's too: 100 + 20.5 + 7 = 127.5.
		assertEquals( SUM.format( 127.5 ), call( "operation=contractBalance" + id ).getString( "sum" ) );
		// date1 and date2, in dd.MM.yyyy, run from the first of this month to today, which leaves
		// out the payment made a month ago.
		String month = "&date1=" + TimeUtils.format( today.withDayOfMonth( 1 ), "dd.MM.yyyy" ) + "&date2=" + TimeUtils.format( today, "dd.MM.yyyy" );
		JSONObject monthPayments = call( "operation=contractPayments" + id + month );
		// Only this month's two payments are listed, in the order they were made, and each carries
		// its payment type's title.
		assertEquals( List.of( SUM.format( 20.5 ), SUM.format( 7 ) ), values( monthPayments.getJSONArray( "contractPayments" ), "sum" ) );
		assertEquals( List.of( "WA-касса", "WA-касса" ), values( monthPayments.getJSONArray( "contractPayments" ), "typeTitle" ) );
		// totalSum covers only the listed payments: 20.5 + 7 = 27.5.
		assertEquals( SUM.format( 27.5 ), monthPayments.getString( "totalSum" ) );
		// Without a date range, all three payments are returned.
		assertEquals( 3, call( "operation=contractPayments" + id ).getJSONArray( "contractPayments" ).length() );
		// the last two: this month's, not last month's
		assertEquals( Set.of( SUM.format( 20.5 ), SUM.format( 7 ) ), Set.copyOf( values( call( "operation=lastContractPayments&lastPayments=2" + id ).getJSONArray( "contractPayments" ), "sum" ) ) );

		TariffService tariffs = TestServer.admin( TariffService.class );
		// The answer shows titleWeb, not title, which is why the expected names below are Домашний
		// and Ночной.
		int plan = tariffs.tariffPlanUpdate( new TariffPlan().setTitle( "WA-plan" ).setTitleWeb( "Домашний" ).setUsed( true ) );
		int night = tariffs.tariffPlanUpdate( new TariffPlan().setTitle( "WA-night" ).setTitleWeb( "Ночной" ).setUsed( true ) );
		ContractTariffService contractTariffs = TestServer.admin( ContractTariffService.class );
		// The first plan runs from two months ago to one month ago, and the second starts the day
		// after it ends, with no end date.
		contractTariffs.contractTariffUpdate( new ContractTariff().setContractId( contractId ).setTariffPlanId( plan )
			.setPeriod( new Period( date( today.minusMonths( 2 ) ), date( today.minusMonths( 1 ) ) ) ) );
		contractTariffs.contractTariffUpdate( new ContractTariff().setContractId( contractId ).setTariffPlanId( night )
			.setPeriod( new Period( date( today.minusMonths( 1 ).plusDays( 1 ) ), null ) ).setComment( "с прошлого месяца" ) );
		JSONArray plans = call( "operation=contractTarifPlans" + id ).getJSONArray( "contractTarifPlans" );
		assertEquals( List.of( "Домашний", "Ночной" ), values( plans, "title" ) );
		// An open end prints as nothing after " - ".
		assertEquals( TimeUtils.format( today.minusMonths( 1 ).plusDays( 1 ), "dd.MM.yyyy" ) + " - ", plans.getJSONObject( 1 ).getString( "period" ) );

		// Options are written straight into the tables with fixed ids 711 and 712.
		TestServer.sql( "INSERT INTO tariff_option (id, title, tariff_option_group_id, tariff_option_no_used) VALUES (711, 'WA-TV', 'WA-g', 0), (712, 'WA-old', 'WA-g', 0)" );
		// WA-TV started yesterday with no end; WA-old ran from thirty to ten days ago. The answer
		// lists only WA-TV, with its sum 99.
		TestServer.sql( "INSERT INTO contract_tariff_option (cid, option_id, time_from, time_to, summa, uid) VALUES"
						+ " (?, 711, NOW() - INTERVAL 1 DAY, NULL, 99, 1), (?, 712, NOW() - INTERVAL 30 DAY, NOW() - INTERVAL 10 DAY, 50, 1)", contractId, contractId );
		JSONArray options = call( "operation=contractTariffOptions" + id ).getJSONArray( "contractTariffOptions" );
		assertEquals( List.of( "WA-TV" ), values( options, "title" ) );
		assertEquals( List.of( SUM.format( 99 ) ), values( options, "sum" ) );

		int other = contract( "WA-other", "secret2" );
		// The row with cid 0 shows up for this contract as well; the third row belongs to the
		// other contract and must not appear.
		TestServer.sql( "INSERT INTO news (cid, dt, title, body) VALUES (0, NOW() - INTERVAL 2 DAY, 'Всем', 'Для всех <b>абонентов</b>'),"
						+ " (?, NOW() - INTERVAL 1 DAY, 'Вам', 'Только для вас'), (?, NOW(), 'Не вам', 'Чужая')", contractId, other );
		JSONArray news = call( "operation=newsList" + id ).getJSONArray( "newsList" );
		// Newer news comes first: Вам, a day old, before Всем, two days old.
		assertEquals( List.of( "Вам", "Всем" ), values( news, "title" ) );
		// The body is returned with its HTML tags unchanged.
		assertEquals( "Для всех <b>абонентов</b>", news.getJSONObject( 1 ).getString( "body" ) );
	}

	@Test
	public void errors()
		throws Exception
	{
		// Each operation that needs a contract answers error 3 when contractId is not a number.
		for( String operation : List.of( "contractParameters", "contractBalance", "contractPayments", "lastContractPayments", "contractTarifPlans",
										 "contractTariffOptions", "contractModules", "newsList" ) )
		{
			assertEquals( Map.of( "error", 3, "message", "Не задан код договора" ), call( "operation=" + operation + "&contractId=x" ).toMap(), operation );
		}
		// A numeric contractId that matches no contract gives error 1 for balance and news.
		assertEquals( Map.of( "error", 1, "message", "Договор не найден" ), call( "operation=contractBalance&contractId=999999" ).toMap() );
		assertEquals( Map.of( "error", 1, "message", "Договор не найден" ), call( "operation=newsList&contractId=999999" ).toMap() );
		// contractParameters answers an empty object for an unknown contract instead of error 1.
		assertEquals( Map.of(), call( "operation=contractParameters&contractId=999999" ).toMap() );
		assertEquals( Map.of( "error", 1, "message", "Договор не найден" ), call( "operation=login&login=WA-nobody&password=x" ).toMap() );
		// An unknown operation gives error 4 with its name in the message.
		assertEquals( Map.of( "error", 4, "message", "Метод 'nothing' не найден" ), call( "operation=nothing" ).toMap() );
		assertEquals( Map.of( "error", 4, "message", "Метод 'paymentList' не найден" ), call( "operation=paymentList" ).toMap() );
		// Even wait, a method that every Java object has, is not accepted as an operation.
		assertEquals( Map.of( "error", 4, "message", "Метод 'wait' не найден" ), call( "operation=wait" ).toMap() );
	}

	/** The open connections to the test database stay level over web API calls. */
	@Test
	public void connectionsClosed()
		throws Exception
	{
		// Counts the server sessions on the test database; each count includes the connection that
		// runs the query itself.
		String count = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB=DATABASE()";
		long before = (Long)TestServer.query( count ).get( 0 ).get( 0 );
		for( int i = 0; i < 10; i++ )
		{
			call( "operation=contractModules&contractId=999999" );
			// The bound allows at most two connections more than before the loop; if each call
			// left one connection open, call 2 would reach before + 3 and fail.
			assertTrue( (Long)TestServer.query( count ).get( 0 ).get( 0 ) < before + 3, "call " + i );
		}
	}

	@Test
	public void loginModes()
		throws Exception
	{
		int contractId = contract( "WA-modes", "secret4" );
		// A text parameter whose value, wa-ivanov, serves as a second login for the contract.
		int loginParameter = ContractParameterServiceTest.parameter( "WA-login", EntitySpecAttrType.TEXT );
		EntityAttrText text = new EntityAttrText();
		text.setEntityId( contractId );
		text.setEntitySpecAttrId( loginParameter );
		text.setValue( "wa-ivanov" );
		TestServer.admin( ContractService.class ).contractParameterTextUpdate( contractId, text );
		try
		{
			// Points login by parameter at the WA-login parameter.
			PaymentServiceTest.setting( "web.auth.contract.text.parameter", String.valueOf( loginParameter ) );
			// With the modes set to 0:2, the parameter value logs in while the contract title
			// WA-modes gives error 1.
			PaymentServiceTest.setting( "web.auth.modes", "0:2" );
			assertEquals( contractId, call( "operation=login&login=wa-ivanov&password=secret4" ).getInt( "contractId" ) );
			assertEquals( 1, call( "operation=login&login=WA-modes&password=secret4" ).getInt( "error" ) );

			// With 0:1;0:2, both the title and the parameter value log in.
			PaymentServiceTest.setting( "web.auth.modes", "0:1;0:2" );
			assertEquals( contractId, call( "operation=login&login=wa-ivanov&password=secret4" ).getInt( "contractId" ) );
			// midAuth=0 picks the modes of module 0, which include login by title.
			assertEquals( contractId, call( "operation=login&login=WA-modes&password=secret4&midAuth=0" ).getInt( "contractId" ) );
			// the modes of another module only
			assertEquals( 1, call( "operation=login&login=WA-modes&password=secret4&midAuth=5" ).getInt( "error" ) );
		}
		finally
		{
			// Both settings are cleared so that later login tests use the default modes.
			PaymentServiceTest.setting( "web.auth.modes", null );
			PaymentServiceTest.setting( "web.auth.contract.text.parameter", null );
		}
	}
}
