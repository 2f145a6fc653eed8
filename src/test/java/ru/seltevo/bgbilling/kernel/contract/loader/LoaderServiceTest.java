/*
 * Tests the contract loader service against a test server: the list of contract patterns it
 * offers, and the voice-account import utility run through doUtil with tab-separated text and a
 * JSON config naming module 1 and an account type. The helpers insert an account type straight
 * into voice_account_type_1 and build the config for its id. Each import test creates the type
 * first, runs the utility, then compares the text report and the rows stored in voice_account_1
 * for that type. Titles carry an LD- prefix so the checks can ignore other rows of the same
 * tables.
 */
package ru.seltevo.bgbilling.kernel.contract.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.contract;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService;
import ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportVoiceServUtil;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;

/**
 * The contract loader: the patterns to choose from, and voice accounts of module 1 imported from a
 * tab-separated file by LoaderImportVoiceServUtil.
 */
public class LoaderServiceTest
{
	/**
	 * The utility is named by class to doUtil; refusals shows that naming a class of another kind
	 * fails with a ClassCastException in the message.
	 */
	private static final String UTIL = LoaderImportVoiceServUtil.class.getName();

	/** A voice account type of module 1 (no service of the build writes them yet); returns its id. */
	static int voiceAccountType( String config, boolean phone, boolean lines, boolean login )
		throws Exception
	{
		// The flags fill need_phone, need_lines and need_login; the tests show phone and login
		// expecting number, login, password and comment after contract and date, while lines alone
		// expects a line count and a comment.
		TestServer.sql( "INSERT INTO voice_account_type_1 (config, need_phone, need_lines, need_login) VALUES (?, ?, ?, ?)", config, phone, lines, login );
		// MAX(id) is taken as the new row's id, which holds only while nothing else inserts into
		// the table between the two statements.
		return ((Number)TestServer.query( "SELECT MAX(id) FROM voice_account_type_1" ).get( 0 ).get( 0 )).intValue();
	}

	static String config( int typeId )
	{
		// For typeId 12 this gives {"moduleId": 1, "voiceAccountTypeId": 12}.
		return "{\"moduleId\": 1, \"voiceAccountTypeId\": " + typeId + "}";
	}

	@Test
	public void patterns()
		throws Exception
	{
		// The patterns are inserted as Б, А and a hidden one, and the expected list is А, Б: the
		// list comes back sorted by title without hidden=1 rows.
		TestServer.sql( "INSERT INTO contract_pattern (title, hidden) VALUES ('LD-шаблон Б', 0), ('LD-шаблон А', 0), ('LD-шаблон скрытый', 1)" );
		assertEquals( List.of( "LD-шаблон А", "LD-шаблон Б" ), TestServer.admin( LoaderService.class ).getContractPatternList().stream()
			.map( IdTitle::getTitle ).filter( t -> t.startsWith( "LD-" ) ).toList() );
	}

	@Test
	public void importVoiceAccounts( @TempDir Path dir )
		throws Exception
	{
		// Both contracts are made by title through the payment test's helper, which returns their
		// ids.
		int first = contract( "LD-1" ), second = contract( "LD-2" );
		// const.device.id=7 is the device every imported account gets, as the expected device_id
		// of 7 shows; refusals covers a type without it.
		int typeId = voiceAccountType( "title=SIP\nconst.device.id=7", true, false, true );
		Path file = dir.resolve( "voice.txt" );
		// Seven lines: two good ones; a third repeating the first's contract, number and login on
		// a later date; an unknown contract; a number too short; a date not in yyyy-MM-dd form;
		// and one without its comment column.
		Files.writeString( file, String.join( "\n",
											  "LD-1\t2024-03-01\t79001234567\tuser1\tpw1\tпервый",
											  "LD-2\t2024-03-02\t79001234568\tuser2\tpw2\tвторой",
											  "LD-1\t2024-03-05\t79001234567\tuser1\tpw1\tснова",
											  "LD-404\t2024-03-01\t79001234569\tuser3\tpw3\t-",
											  "LD-2\t2024-03-01\t7900\tuser4\tpw4\t-",
											  "LD-2\t01.03.2024\t79001234570\tuser5\tpw5\t-",
											  "LD-2\t2024-03-01\t79001234571\tuser6\tpw6" ) );

		String result = TestServer.admin( LoaderService.class ).doUtil( UTIL, Files.readString( file ), config( typeId ) );

		// The report is the count of stored rows, a blank line, then one line per rejected input
		// giving the input line and its reason; a repeat is skipped rather than reported as an
		// error.
		assertEquals( "Импортировано записей -> 2\n\n"
					  + "Пропускаем => LD-1\t2024-03-05\t79001234567\tuser1\tpw1\tснова => повтор\n"
					  + "Ошибка в строке => LD-404\t2024-03-01\t79001234569\tuser3\tpw3\t- => Договор \"LD-404\" не найден\n"
					  + "Ошибка в строке => LD-2\t2024-03-01\t7900\tuser4\tpw4\t- => Ошибка разбора номера \"7900\"\n"
					  + "Ошибка в строке => LD-2\t01.03.2024\t79001234570\tuser5\tpw5\t- => Ошибка разбора даты \"01.03.2024\"\n"
					  + "[5 > 5] Ошибка при разборе строки => LD-2\t2024-03-01\t79001234571\tuser6\tpw6\n", result );
		// Only the first two lines are stored: the number as a long, device 7 from the type
		// config, line_count 0 because the type asks for no lines; the date is cast to text so it
		// compares as a string.
		assertEquals( List.of( List.of( first, typeId, 79001234567L, 7, "2024-03-01", 0, "user1", "pw1", "первый" ),
							   List.of( second, typeId, 79001234568L, 7, "2024-03-02", 0, "user2", "pw2", "второй" ) ),
					  TestServer.query( "SELECT cid, type_id, number, device_id, CAST(date1 AS CHAR), line_count, login, password, comment FROM voice_account_1 WHERE type_id=? ORDER BY id", typeId ) );
	}

	@Test
	public void optionalColumns()
		throws Exception
	{
		int contractId = contract( "LD-lines" );
		int typeId = voiceAccountType( "const.device.id=3", false, true, false );
		String result = TestServer.admin( LoaderService.class ).doUtil( UTIL, "LD-lines\t2024-04-01\t2\tдве линии\nLD-lines\t2024-04-02\t4\tещё\nLD-lines\t2024-04-02\tмного\t-", config( typeId ) );

		// without a phone the number is 0, so a second account of the type on the contract repeats the first
		assertEquals( "Импортировано записей -> 1\n\n"
					  + "Пропускаем => LD-lines\t2024-04-02\t4\tещё => повтор\n"
					  + "Ошибка в строке => LD-lines\t2024-04-02\tмного\t- => Ошибка разбора линий \"много\"\n", result );
		assertEquals( List.of( List.of( contractId, 0L, 2, "две линии" ) ),
					  TestServer.query( "SELECT cid, number, line_count, comment FROM voice_account_1 WHERE type_id=?", typeId ) );
	}

	@Test
	public void refusals()
		throws Exception
	{
		LoaderService service = TestServer.admin( LoaderService.class );
		int typeId = voiceAccountType( "title=без устройства", true, false, false );
		assertEquals( "Для типа аккаунта с ID#" + typeId + " в конфигурации типа не установлен параметр const.device.id= (ID устройства)",
					  fault( () -> service.doUtil( UTIL, "LD-1\t2024-03-01\t79001234567\t-", config( typeId ) ) ) );
		// a class that is not a loader utility is not made
		assertTrue( assertThrows( BGException.class, () -> service.doUtil( String.class.getName(), "", "{}" ) ).getMessage().contains( "ClassCastException" ) );
	}
}
