/*
 * The tests load payment and charge registers from text files through load patterns, then process
 * them, roll them back and delete them. They check the contracts' sums through PaymentService and
 * ChargeService. Each pattern is a group of settings named with the PATTERN prefix, then the
 * pattern key, then the setting name. Each test writes its pattern before loading and resets each
 * of those settings to null in finally, so the pattern is gone even when an assertion fails. Files
 * go to loadRegister Base64-encoded, and registers are found again by searching the one day DATE.
 */
package ru.seltevo.bgbilling.kernel.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.ChargeServiceTest.chargeType;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.paymentType;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterHandler;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;

public class IntegrationServiceTest
{
	/**
	 * The prefix of every pattern setting. For example, the key bank with the setting contract
	 * gives register.load.pattern.bank.contract.
	 */
	static final String PATTERN = "register.load.pattern.";
	/**
	 * Today as a timestamp. It is both the date each register is loaded with and the bounds of the
	 * search period in register, so a search finds the registers loaded in the test.
	 */
	static final Date DATE = TimeUtils.convertLocalDateToTimestamp( LocalDate.now() );

	/** A file handler of a load pattern: drops the lines that start with "#". */
	public static class CommentHandler
		implements RegisterHandler
	{
		/**
		 * The fee pattern names this class in its handler setting, and it filters the file before
		 * the lines are parsed.
		 */
		@Override
		public byte[] preload( InputStream file )
			throws Exception
		{
			// The (?m) flag makes ^ match at the start of each line. Each line starting with # is
			// removed together with its newline, so "# комментарий\n5|R-charged\n" becomes
			// "5|R-charged\n".
			return new String( file.readAllBytes(), StandardCharsets.UTF_8 ).replaceAll( "(?m)^#.*\n", "" ).getBytes( StandardCharsets.UTF_8 );
		}
	}

	static int contract( String title )
		throws Exception
	{
		// The title is set again along with a comment, and register items then show the contract
		// as the title followed by the comment in brackets.
		int id = PaymentServiceTest.contract( title );
		TestServer.admin( ContractService.class ).contractTitleAndCommentUpdate( id, title, "Иванов", 0 );
		return id;
	}

	static void pattern( String key, Map<String, String> settings )
		throws Exception
	{
		for( Map.Entry<String, String> entry : settings.entrySet() )
		{
			// Each entry becomes one setting, named with the prefix, the key and the entry's name.
			setting( PATTERN + key + "." + entry.getKey(), entry.getValue() );
		}
	}

	static String file( String text )
	{
		// Gives the UTF-8 bytes as Base64, the form in which loadRegister takes the file.
		return Base64.getEncoder().encodeToString( text.getBytes( StandardCharsets.UTF_8 ) );
	}

	static Register register( IntegrationService service, int type, int id )
		throws Exception
	{
		// Searches the registers of the type over the day DATE and picks the one with the id. It
		// gives null once the register is deleted.
		return service.searchRegistersRowList( type, new Period( DATE, DATE ) ).getList().stream().filter( r -> r.getId() == id ).findFirst().orElse( null );
	}

	static BigDecimal payments( int contractId )
		throws Exception
	{
		return TestServer.admin( PaymentService.class ).paymentList( contractId, new Period(), 1 ).getSum();
	}

	@Test
	public void paymentRegister()
		throws Exception
	{
		IntegrationService service = TestServer.admin( IntegrationService.class );
		int typeId = paymentType( TestServer.admin( PaymentService.class ), "R-cash", 0, 0 );
		int first = contract( "R-1" );
		int second = contract( "R-2" );
		// Columns are counted from 1: contract 1, sum 2, date 3, comment 4, and receipt 5, stored
		// as the info key receipt. With skip set to 1, the header line is not loaded.
		Map<String, String> settings = Map.of( "title", "Банк", "itemType", String.valueOf( typeId ), "skip", "1", "contract", "1", "sum", "2",
											   "date", "3", "comment", "4", "info.receipt", "5" );
		pattern( "bank", settings );
		try
		{
			assertTrue( service.getLoadPatternList( 0 ).stream().anyMatch( p -> p.getKey().equals( "bank:enc" ) && p.getValue().equals( "Банк" ) ) );
			String day = TimeUtils.format( DATE, "dd.MM.yyyy" );
			// There are five lines: the header, two paid lines, one line for a contract that
			// doesn't exist, and a line with a zero sum.
			int id = service.loadRegister( "bank:enc", 0, file( "Договор;Сумма;Дата;Комментарий;Квитанция\n" + "R-1;100,50;" + day + ";оплата;A1\n"
				+ "R-2;200;" + day + ";;A2\n" + "R-none;10;" + day + ";;A3\n" + "R-1;0;" + day + ";;A4\n" ), DATE, "Реестр 1" );

			Register register = register( service, 0, id );
			// Three items are loaded and one line fails. The sum is 100.50 + 200 + 0 = 300.50, and
			// the comma in "100,50" is read as the decimal point.
			assertEquals( List.of( "Реестр 1", "Банк", "3", "1", "300.50" ), List.of( register.getTitle(), register.getPatternTitle(),
				String.valueOf( register.getStringsCount() ), String.valueOf( register.getErrorCount() ), register.getSumm().toPlainString() ) );
			Result<RegisterItem> items = service.registerItems( id );
			assertEquals( "Строка 4: договор R-none не найден\n", items.getAttributes().get( "load_log" ) );
			// The zero-sum line is still an item. The receipt column ends up in each item's extra
			// parameters.
			assertEquals( List.of( "R-1 (Иванов):100.50:R-cash:A1", "R-2 (Иванов):200.00:R-cash:A2", "R-1 (Иванов):0.00:R-cash:A4" ), items.getList().stream()
				.map( i -> i.getContract() + ":" + i.getSumma().toPlainString() + ":" + i.getOperationTypeTitle() + ":" + i.getExtraParametersMap().get( "receipt" ) ).toList() );

			service.processRegister( 0, id );
			assertTrue( register( service, 0, id ).isProcessed() );
			// Processing adds a payment for each item with a nonzero sum, to its contract.
			assertEquals( 0, new BigDecimal( "100.50" ).compareTo( payments( first ) ) );
			assertEquals( 0, new BigDecimal( "200" ).compareTo( payments( second ) ) );
			List<Integer> paymentIds = service.registerItems( id ).getList().stream().map( RegisterItem::getBalanceItemId ).toList();
			// The zero-sum item gets no payment, so its balance item id stays 0.
			assertEquals( 0, paymentIds.get( 2 ) );
			// The receipt is copied into the payment's info.
			assertEquals( Map.of( "receipt", "A1" ), TestServer.admin( PaymentService.class ).paymentInfoByPaymentId( paymentIds.get( 0 ) ).getInfo() );
			assertEquals( "Реестр уже проведен!", fault( () -> service.processRegister( 0, id ) ) );
			// A processed register can't be processed a second time or deleted.
			assertEquals( "Нельзя удалять проведенный реестр!", fault( () -> service.deleteRegister( 0, id ) ) );

			service.rollbackRegister( 0, id );
			// Rollback removes the payments and sets every item's balance item id back to 0.
			assertEquals( 0, BigDecimal.ZERO.compareTo( payments( first ) ) );
			assertEquals( List.of( 0, 0, 0 ), service.registerItems( id ).getList().stream().map( RegisterItem::getBalanceItemId ).toList() );
			// A second rollback is refused because the register is no longer processed.
			assertEquals( "Невозможно откатить непроведенный реестр!", fault( () -> service.rollbackRegister( 0, id ) ) );

			service.deleteRegister( 0, id );
			assertEquals( null, register( service, 0, id ) );
			// Once the register is deleted, its items can't be found either.
			assertEquals( "Реестр с данным кодом не найден", fault( () -> service.registerItems( id ) ) );
			// An unknown pattern key gives the invalid argument fault.
			assertEquals( "Недопустимый аргумент", fault( () -> service.loadRegister( "none:enc", 0, file( "R-1;1\n" ), DATE, "Реестр 2" ) ) );
		}
		finally
		{
			for( String key : settings.keySet() )
			{
				// A null value clears the setting, and this runs even when the test fails.
				setting( PATTERN + "bank." + key, null );
			}
		}
	}

	@Test
	public void chargeRegister()
		throws Exception
	{
		IntegrationService service = TestServer.admin( IntegrationService.class );
		ChargeService charges = TestServer.admin( ChargeService.class );
		int typeId = chargeType( charges, "R-fee", 0, false );
		int contractId = contract( "R-charged" );
		// With registerType 1, the pattern is listed only for registers of type 1. Its fields are
		// split on "|", with the sum in column 1 and the contract in column 2.
		Map<String, String> settings = Map.of( "title", "Расходы", "registerType", "1", "itemType", String.valueOf( typeId ), "contract", "2", "sum", "1",
											   "delimiter", "|", "handler", CommentHandler.class.getName() );
		pattern( "fee", settings );
		try
		{
			// The pattern shows up only in the list for type 1.
			assertEquals( List.of( "fee:enc" ), service.getLoadPatternList( 1 ).stream().map( KeyValue::getKey ).toList() );
			assertTrue( service.getLoadPatternList( 0 ).stream().noneMatch( p -> p.getKey().equals( "fee:enc" ) ) );
			// Loading with type 0 through a type 1 pattern is refused.
			assertEquals( "Недопустимый аргумент", fault( () -> service.loadRegister( "fee:enc", 0, file( "5|R-charged\n" ), DATE, "Не тот тип" ) ) );

			// After the handler drops the comment line, the lines are 5, then 7,5, then x, then a
			// line with no second column.
			int id = service.loadRegister( "fee:enc", 1, file( "# комментарий\n5|R-charged\n7,5|R-charged\nx|R-charged\n3\n" ), DATE, "Расходы 1" );
			assertEquals( "Строка 3: неверная сумма x\nСтрока 4: нет колонки 2\n", service.registerItems( id ).getAttributes().get( "load_log" ) );
			// Two items remain, with the sums 5 and 7.5.
			assertEquals( List.of( "R-fee", "R-fee" ), service.registerItems( id ).getList().stream().map( RegisterItem::getOperationTypeTitle ).toList() );
			service.processRegister( 1, id );
			// The charges add up to 5 + 7.5 = 12.5.
			assertEquals( 0, new BigDecimal( "12.5" ).compareTo( charges.chargeList( contractId, 0, new Period(), 1 ).getSum() ) );
			service.rollbackRegister( 1, id );
			assertEquals( 0, BigDecimal.ZERO.compareTo( charges.chargeList( contractId, 0, new Period(), 1 ).getSum() ) );
			assertEquals( false, register( service, 1, id ).isProcessed() );

			setting( PATTERN + "fee.sum", null );
			// Once the sum column is removed, listing the patterns fails and names the settings a
			// pattern needs.
			assertEquals( "В шаблоне загрузки реестра fee не заданы колонки договора и суммы (contract, sum) или тип строк (itemType)",
						  fault( () -> service.getLoadPatternList( 1 ) ) );
		}
		finally
		{
			for( String key : settings.keySet() )
			{
				setting( PATTERN + "fee." + key, null );
			}
		}
	}
}
