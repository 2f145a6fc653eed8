/*
 * Tests the payment service on a running test server. It covers payment types arranged into a tree
 * of groups and payments that are created, edited, deleted, listed, split across contracts and
 * given extra info. It also covers the date rules that refuse future payments and changes in a
 * closed period. The static helpers create a contract, a payment type and a payment through the
 * admin's service, and other tests reuse them. setting writes kernel settings into the database,
 * so a value it sets stays in effect for every test on the same server until it is set back to
 * null.
 */
package ru.seltevo.bgbilling.kernel.contract.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.status.ContractStatusServiceTest.date;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentInfo;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class PaymentServiceTest
{
	/**
	 * Taken once when the class loads, so every test in a run shares the same day.
	 */
	static final LocalDate TODAY = LocalDate.now();
	/**
	 * The first day of the previous month: on the 20th of a month it is the 1st of the month
	 * before, which puts payments there outside this month's period and before the closed-period
	 * date used below.
	 */
	static final LocalDate LAST_MONTH = TODAY.minusMonths( 1 ).withDayOfMonth( 1 );

	/** A contract open since the 1st of the month three months ago. */
	public static int contract( String title )
		throws Exception
	{
		return TestServer.admin( ContractService.class ).contractCreate( contractData( title ) );
	}

	static ContractCreateData contractData( String title )
	{
		// Starting three months back puts LAST_MONTH, TODAY and tomorrow after the contract's
		// start date.
		return new ContractCreateData().setTitle( title ).setDateFrom( date( TODAY.minusMonths( 3 ).withDayOfMonth( 1 ) ) );
	}

	/** Sets a kernel setting (null removes it) and reloads the settings. */
	public static void setting( String key, String value )
		throws Exception
	{
		// Deleting before inserting keeps at most one row per key, and a null value leaves the key
		// absent, which is how the tests restore the default.
		TestServer.sql( "DELETE FROM module_config WHERE mid=0 AND param=?", key );
		if( value != null )
		{
			TestServer.sql( "INSERT INTO module_config (mid, param, value) VALUES (0, ?, ?)", key, value );
		}
		// The event is published only after the rows are changed, so the reload it triggers reads
		// the new value.
		EventProcessor.getInstance().publish( new ModuleConfigModifiedEvent( 0, 1 ) );
	}

	/**
	 * Creates a payment type and returns its id. Id -1 makes paymentTypeUpdate add a new record,
	 * and parentId 0 places it at the root. typeTree uses type 1 for groups that hold other types
	 * and 0 for plain types.
	 */
	public static int paymentType( PaymentService service, String title, int type, int parentId )
		throws Exception
	{
		PaymentType paymentType = new PaymentType();
		paymentType.setId( -1 );
		paymentType.setTitle( title );
		paymentType.setType( type );
		paymentType.setEditable( true );
		paymentType.setParentId( parentId );
		return service.paymentTypeUpdate( paymentType );
	}

	/**
	 * Adds one payment and returns its id. The sum is passed as a decimal string so its exact
	 * value is kept, and the null distribution leaves the whole payment on the given contract, so
	 * the first id is the one.
	 */
	public static int pay( PaymentService service, int contractId, int typeId, LocalDate date, String sum )
		throws Exception
	{
		return service.paymentUpdate( new Payment().setId( -1 ).setContractId( contractId ).setTypeId( typeId ).setDate( date( date ) )
			.setSum( new BigDecimal( sum ) ), null ).get( 0 );
	}

	/**
	 * Looks only at direct children, and returns null when the id is absent, which the tests use
	 * to check that a node is left out.
	 */
	static PaymentTypeItem child( PaymentTypeItem item, int id )
	{
		return item.getChildren().stream().filter( c -> c.getId() == id ).findFirst().orElse( null );
	}

	@Test
	public void typeTree()
		throws Exception
	{
		PaymentService service = TestServer.admin( PaymentService.class );
		// Two groups with inner nested in group, an empty group, and two plain types at the root.
		int group = paymentType( service, "T-group", 1, 0 );
		int inner = paymentType( service, "T-inner", 1, group );
		int empty = paymentType( service, "T-empty", 1, 0 );
		int cash = paymentType( service, "T-cash", 0, 0 );
		int bank = paymentType( service, "T-bank", 0, 0 );
		service.paymentTypeMove( group, List.of( cash, bank ) );
		// a group is not moved into its own subgroup, and nothing is moved into a type
		service.paymentTypeMove( inner, List.of( group ) );
		service.paymentTypeMove( cash, List.of( bank ) );

		// With false the tree leaves out the empty group, which only true shows. Group's plain
		// children must be exactly bank and cash, which also shows that neither refused move
		// changed anything.
		PaymentTypeItem tree = service.paymentTypeTree( -1, false );
		assertEquals( List.of( "T-bank", "T-cash" ), child( tree, group ).getChildren().stream().filter( c -> c.getType() == 0 ).map( IdTitle::getTitle ).toList() );
		assertNull( child( tree, empty ) );
		assertTrue( child( service.paymentTypeTree( -1, true ), empty ) != null );
		assertEquals( "T-cash", service.paymentTypeGet( cash ).getTitle() );
		assertTrue( service.paymentTypeTitles().stream().anyMatch( t -> t.getId() == bank && t.getTitle().equals( "T-bank" ) ) );

		// Once cash has a payment it can't be deleted, while the unused bank deletes with a count
		// of 1 and is then gone. Type 2, used nowhere else here, is refused as an invalid
		// argument.
		int contractId = contract( "T-types" );
		pay( service, contractId, cash, TODAY, "1" );
		assertEquals( "Удаление запрещенно! Данный тип используется.", fault( () -> service.paymentTypeDelete( cash ) ) );
		assertEquals( 1, service.paymentTypeDelete( bank ) );
		assertNull( service.paymentTypeGet( bank ) );
		assertEquals( "Недопустимый аргумент", fault( () -> paymentType( service, "T-bad", 2, 0 ) ) );
	}

	@Test
	public void payments()
		throws Exception
	{
		PaymentService service = TestServer.admin( PaymentService.class );
		int type = paymentType( service, "P-cash", 0, 0 );
		int contractId = contract( "P-pay" );
		// 100 last month, then 50 and 30 today. The 50 is edited to 70 and the 30 deleted, so this
		// month holds 70 and all time holds 100 + 70 = 170.
		int old = pay( service, contractId, type, LAST_MONTH, "100" );
		int edited = pay( service, contractId, type, TODAY, "50" );
		int deleted = pay( service, contractId, type, TODAY, "30" );
		Payment payment = service.paymentGet( edited );
		service.paymentUpdate( payment.setSum( new BigDecimal( "70" ) ), null );
		assertEquals( 1, service.paymentDelete( contractId, deleted ) );
		// A second delete of the same id finds nothing and returns 0.
		assertEquals( 0, service.paymentDelete( contractId, deleted ) );

		// From the 1st of this month to today only the edited payment falls in the period, while
		// new Period() covers both remaining payments.
		Period thisMonth = new Period( date( TODAY.withDayOfMonth( 1 ) ), date( TODAY ) );
		assertEquals( List.of( edited ), service.paymentList( contractId, thisMonth, 1 ).getList().stream().map( Payment::getId ).toList() );
		// compareTo is used because BigDecimal.equals also compares scale, so 170 and 170.00 would
		// differ.
		assertEquals( 0, new BigDecimal( "170" ).compareTo( service.paymentList( contractId, new Period(), 1 ).getSum() ) );

		PaymentInfo info = new PaymentInfo( 0, old );
		info.setInfo( Map.of( "receipt", "R-1", "bank", "B-2" ) );
		service.updatePaymentInfo( info );
		assertEquals( Map.of( "receipt", "R-1", "bank", "B-2" ), service.paymentInfoByPaymentId( old ).getInfo() );
		// A payment that was never given info returns null rather than an empty map.
		assertNull( service.paymentInfoByPaymentId( edited ) );
		// each payment's info holds its own rows
		info = new PaymentInfo( 0, edited );
		info.setInfo( Map.of( "doc", "777" ) );
		service.updatePaymentInfo( info );
		assertEquals( List.of( Map.of( "receipt", "R-1", "bank", "B-2" ), Map.of( "doc", "777" ) ),
			service.paymentInfoByPaymentIds( List.of( old, edited ) ).stream().map( PaymentInfo::getInfo ).toList() );
		// an edited info keeps each of its keys
		info = service.paymentInfoByPaymentId( old );
		info.setInfo( Map.of( "receipt", "R-3", "cashier", "C-4" ) );
		service.updatePaymentInfo( info );
		assertEquals( Map.of( "receipt", "R-3", "cashier", "C-4" ), service.paymentInfoByPaymentId( old ).getInfo() );

		// a distributed payment is split into one payment for each contract
		int other = contract( "P-other" );
		// The distribution string pairs each contract id with its sum. Each contract gets its own
		// payment, so the other contract's payment holds 7 and not the bean's sum of 1. This runs
		// after the 170 check, which these payments would otherwise change.
		List<Integer> ids = service.paymentUpdate( new Payment().setId( -1 ).setContractId( contractId ).setTypeId( type ).setDate( date( TODAY ) )
			.setSum( BigDecimal.ONE ), contractId + ":5, " + other + ":7" );
		assertEquals( 2, ids.size() );
		assertEquals( other, service.paymentGet( ids.get( 1 ) ).getContractId() );
		assertEquals( 0, new BigDecimal( "7" ).compareTo( service.paymentGet( ids.get( 1 ) ).getSum() ) );

		// Moving a saved payment to another contract is refused, and a new payment with no type,
		// date or sum is refused as an invalid argument.
		assertEquals( "Изменение договора запрещено!", fault( () -> service.paymentUpdate( service.paymentGet( old ).setContractId( other ), null ) ) );
		assertEquals( "Недопустимый аргумент", fault( () -> service.paymentUpdate( new Payment().setId( -1 ).setContractId( contractId ), null ) ) );
	}

	@Test
	public void futureAndClosedDates()
		throws Exception
	{
		PaymentService service = TestServer.admin( PaymentService.class );
		int type = paymentType( service, "F-cash", 0, 0 );
		int contractId = contract( "F-pay" );
		int old = pay( service, contractId, type, LAST_MONTH, "10" );

		// By default a payment dated tomorrow is refused. The setting allows it until the finally
		// block removes the setting again, so later tests see the default.
		assertEquals( "Запрещены приходы с датой позднее текущей", fault( () -> pay( service, contractId, type, TODAY.plusDays( 1 ), "10" ) ) );
		setting( "allow.future.payment", "1" );
		try
		{
			// a reload of the settings keeps the database's
			assertTrue( Setup.getSetup().get( "db.url", null ) != null );
			pay( service, contractId, type, TODAY.plusDays( 1 ), "10" );
		}
		finally
		{
			setting( "allow.future.payment", null );
		}

		// With the period closed up to the 6th of last month, a new payment on the 1st and the
		// delete of the existing one from that day are refused. Today's payment, after the closing
		// date, still goes through.
		setting( "closed.period.1.date", TimeUtils.formatDate( date( LAST_MONTH.plusDays( 5 ) ) ) );
		try
		{
			assertTrue( fault( () -> pay( service, contractId, type, LAST_MONTH, "10" ) ).startsWith( "Изменение в закрытом периоде" ) );
			assertTrue( fault( () -> service.paymentDelete( contractId, old ) ).startsWith( "Удаление в закрытом периоде" ) );
			pay( service, contractId, type, TODAY, "10" );
		}
		finally
		{
			setting( "closed.period.1.date", null );
		}
		// The refused delete left the old payment in place, so the list can't be empty.
		assertFalse( service.paymentList( contractId, new Period(), 1 ).getList().isEmpty() );
	}
}
