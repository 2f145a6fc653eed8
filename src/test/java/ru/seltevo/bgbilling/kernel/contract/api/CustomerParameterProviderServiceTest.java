/*
 * Tests the customer-parameter lookup service end to end against a local Python HTTP process that
 * answers registry queries. A one-time setup starts that process and reads its port. It then
 * points the lookup settings at the process, maps each lookup field to a contract parameter id
 * from 40 to 48, and registers an extra provider class as dynamic code. Teardown kills the
 * process. Each test calls searchParameters to get a JSON answer, writes such an answer onto a
 * contract with updateContractParameters, and reads the written values back through
 * ContractService.
 */
package ru.seltevo.bgbilling.kernel.contract.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider.CustomerParameterProvider;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * Company lookup through the registry stand-in stubs/company_registry.py, started on a free port.
 */
public class CustomerParameterProviderServiceTest
{
	/**
	 * Title by which the built-in PB provider is chosen in searchParameters and listed by
	 * getParametersSearchImplementation; the providers test compares it by exact string equality.
	 */
	static final String PB = "ФНС. Прозрачный бизнес";

	/**
	 * Shared by start and stop and started once for the whole class, so every test talks to the
	 * same process.
	 */
	static Process registry;

	/** A provider that the dynamic code names: it answers any search with its own title. */
	public static class EchoProvider
		implements CustomerParameterProvider
	{
		@Override
		public JSONObject searchDataByINN( String inn )
		{
			// The title carries the searched code, so a test can see which value reached the
			// provider: "5402000022" gives "Эхо 5402000022".
			return new JSONObject().put( "title", "Эхо " + inn );
		}

		@Override
		public JSONObject searchDataByOGRN( String ogrn )
		{
			// A search by OGRN answers exactly as a search by INN does.
			return searchDataByINN( ogrn );
		}

		@Override
		public String getGuiTitle()
		{
			// This is the name the service lists, and the one searchParameters accepts to pick
			// this provider.
			return "Эхо";
		}

		@Override
		public boolean checkSourceCondition()
		{
			// Returns true unconditionally, and the providers test expects this provider to be
			// listed with no settings of its own.
			return true;
		}
	}

	@BeforeAll
	static void start()
		throws Exception
	{
		// Port 0 lets the script choose a free port; stderr is inherited so script errors appear
		// in the test output.
		registry = new ProcessBuilder( "python3", "stubs/company_registry.py", "--port", "0" ).redirectError( Redirect.INHERIT ).start();
		// The first stdout line is taken as the port; readLine blocks until it arrives, and if the
		// script exits first it returns null and the URL ends in "null".
		String url = "http://127.0.0.1:" + new BufferedReader( new InputStreamReader( registry.getInputStream() ) ).readLine();
		// Each pb.* value is the id of a contract parameter inserted below, for example pb.title
		// 40 is 'Название'; all URLs lead to the local process.
		String[][] settings = { { "dadata.api.key", "test-key" }, { "dadata.api.url", url + "/suggestions/api/4_1/rs/suggest/party" },
			{ "pb.search.url", url + "/search-proc.json" }, { "pb.company.url", url + "/company-proc.json" }, { "pb.title", "40" },
			{ "pb.fullTitle", "41" }, { "pb.regDate", "42" }, { "pb.ogrn", "43" }, { "pb.inn", "44" }, { "pb.address", "45" },
			{ "pb.postIndex", "46" }, { "pb.supervisor", "47" }, { "pb.supervisorPosition", "48" } };
		for( String[] setting : settings )
		{
			PaymentServiceTest.setting( setting[0], setting[1] );
		}
		// The pt column gives the parameter type: 42 uses 6 and the rest use 1, and the date test
		// expects 42 to hold dd.MM.yyyy values.
		TestServer.sql( "INSERT INTO contract_parameters_pref (id, title, pt) VALUES (40, 'Название', 1), (41, 'Полное название', 1),"
			+ " (42, 'Дата регистрации', 6), (43, 'ОГРН', 1), (44, 'ИНН', 1), (45, 'Адрес', 1), (46, 'Индекс', 1), (47, 'Руководитель', 1),"
			+ " (48, 'Должность', 1)" );
		// Registers EchoProvider as an implementation of the provider interface; the providers
		// test relies on this to find the "Эхо" choice.
		TestServer.sql( "INSERT INTO dynamic_code_interface (class_name, interface_name) VALUES (?, ?)", EchoProvider.class.getName(),
			CustomerParameterProvider.class.getName() );
	}

	@AfterAll
	static void stop()
	{
		// Kills the process so it does not outlive the test run.
		registry.destroy();
	}

	/** The contract's parameter values that are set, by parameter id. */
	static Map<Integer, String> values( ContractService contracts, int contractId )
		throws Exception
	{
		Map<Integer, String> result = new TreeMap<>();
		// Each attribute's toString becomes the value, keyed by parameter id; the TreeMap keeps
		// ids sorted so failure messages line up with the expected maps.
		contracts.contractParameterMap( contractId, 0 ).getMap().forEach( ( id, attr ) -> result.put( id, attr.toString() ) );
		return result;
	}

	@Test
	public void lookupAndWrite()
		throws Exception
	{
		CustomerParameterProviderService service = TestServer.admin( CustomerParameterProviderService.class );
		ContractService contracts = TestServer.admin( ContractService.class );

		// Looks up a 10-digit INN through DaData. The answer's bgMapping gives the parameter id to
		// write for each field, with -1 for a field that has no configured parameter, as kpp has
		// here.
		JSONObject byInn = new JSONObject( service.searchParameters( "7701000011", "DaData" ) );
		assertEquals( "1027700000011", byInn.getString( "ogrn" ) );
		assertTrue( byInn.getBoolean( "isActive" ) );
		assertEquals( 40, byInn.getJSONObject( "bgMapping" ).getInt( "title" ) );
		assertEquals( -1, byInn.getJSONObject( "bgMapping" ).getInt( "kpp" ) );

		// A 13-digit OGRN through PB returns the matching INN, so either code works as the search
		// key.
		JSONObject byOgrn = new JSONObject( service.searchParameters( "1045400000022", PB ) );
		assertEquals( "5402000022", byOgrn.getString( "inn" ) );
		assertFalse( new JSONObject( service.searchParameters( "1126600000033", PB ) ).getBoolean( "isActive" ) );

		int first = ContractServiceTest.create( contracts, "K-lookup-1" );
		int second = ContractServiceTest.create( contracts, "K-lookup-2" );
		// Writes each answer back; the parameter ids come from the answer's own bgMapping.
		service.updateContractParameters( first, byInn.toString() );
		service.updateContractParameters( second, byOgrn.toString() );
		// Only ids that received a value appear: the first contract has no 46 (index), while the
		// second has one.
		assertEquals( new TreeMap<>( Map.of( 40, "ООО \"Северный ветер\"", 41, "Общество с ограниченной ответственностью \"Северный ветер\"",
			42, "15.03.2002", 43, "1027700000011", 44, "7701000011", 45, "г. Москва, ул. Лесная, д. 5", 47, "Петров Пётр Петрович",
			48, "Генеральный директор" ) ), values( contracts, first ) );
		assertEquals( new TreeMap<>( Map.of( 40, "АО \"Сибирский кабель\"", 41, "Акционерное общество \"Сибирский кабель\"", 42, "02.07.2004",
			43, "1045400000022", 44, "5402000022", 45, "Г. Новосибирск, Ул. Кирова, Д. 12", 46, "630102", 47, "Смирнова Анна Сергеевна",
			48, "Директор" ) ), values( contracts, second ) );

		// A blank search code is refused with a fault; trim drops the whitespace around the fault
		// text.
		assertEquals( "Не указаны ИНН или ОГРН для поиска!", ContractServiceTest.fault( () -> service.searchParameters( " ", PB ) ).trim() );
	}

	/**
	 * The providers to choose from are the two built-in ones and those that the dynamic code
	 * names; a blank or unknown choice goes to DaData, which needs its API key.
	 */
	@Test
	public void providers()
		throws Exception
	{
		CustomerParameterProviderService service = TestServer.admin( CustomerParameterProviderService.class );
		assertEquals( Set.of( "DaData", PB, "Эхо" ), Set.copyOf( service.getParametersSearchImplementation() ) );
		assertEquals( "Эхо 5402000022", new JSONObject( service.searchParameters( "5402000022", "Эхо" ) ).getString( "title" ) );
		assertEquals( "АО \"Сибирский кабель\"", new JSONObject( service.searchParameters( "5402000022", "" ) ).getString( "title" ) );
		assertEquals( "АО \"Сибирский кабель\"", new JSONObject( service.searchParameters( "5402000022", "Нет такого" ) ).getString( "title" ) );

		PaymentServiceTest.setting( "dadata.api.key", null );
		try
		{
			assertEquals( "java.lang.RuntimeException: Не верная конфигурация для запроса. Проверьте ключ к API для сервиса DaData",
				assertThrows( BGException.class, () -> service.searchParameters( "5402000022", PB ) ).getMessage() );
		}
		finally
		{
			PaymentServiceTest.setting( "dadata.api.key", "test-key" );
		}
	}

	/** A blank value or a date not in dd.MM.yyyy leaves the contract's parameter as it was. */
	@Test
	public void writeKeepsBlankAndBadDates()
		throws Exception
	{
		CustomerParameterProviderService service = TestServer.admin( CustomerParameterProviderService.class );
		ContractService contracts = TestServer.admin( ContractService.class );
		int id = ContractServiceTest.create( contracts, "K-lookup-3" );
		JSONObject mapping = new JSONObject().put( "title", 40 ).put( "regDate", 42 ).put( "postIndex", 46 );
		service.updateContractParameters( id, new JSONObject().put( "title", "Один" ).put( "regDate", "01.02.2003" ).put( "postIndex", "101000" )
			.put( "bgMapping", mapping ).toString() );
		service.updateContractParameters( id, new JSONObject().put( "title", "Два" ).put( "regDate", "2003-02-01" ).put( "postIndex", "" )
			.put( "bgMapping", mapping ).toString() );
		assertEquals( Map.of( 40, "Два", 42, "01.02.2003", 46, "101000" ), values( contracts, id ) );
	}
}
