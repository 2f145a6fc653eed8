/*
 * Tests balance figures built from payments, charges and service accounts, and balance transfer
 * from a super-contract to its sub-contract. The balance test writes last month's account rows
 * straight to the tables, then pays, charges and pays again while listening for balance-changed
 * events. It then reads back monthly balances, the detail list and the account lists. The transfer
 * test sets the transfer.payment.type and transfer.charge.type settings and clears them in a
 * finally block.
 */
package ru.seltevo.bgbilling.kernel.contract.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.LAST_MONTH;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.TODAY;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.contract;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.contractData;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.pay;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.paymentType;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;
import static ru.seltevo.bgbilling.kernel.contract.status.ContractStatusServiceTest.date;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDistributeData;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.Period;

public class BalanceServiceTest
{
	/**
	 * Compares with compareTo so scale is ignored: "20" equals 20.00.
	 */
	static void assertSum( String expected, BigDecimal actual )
	{
		assertEquals( 0, new BigDecimal( expected ).compareTo( actual ), expected + " != " + actual );
	}

	@Test
	public void balance()
		throws Exception
	{
		PaymentService payments = TestServer.admin( PaymentService.class );
		ChargeService charges = TestServer.admin( ChargeService.class );
		BalanceService service = TestServer.admin( BalanceService.class );
		int paymentType = paymentType( payments, "B-cash", 0, 0 );
		int chargeType = ChargeServiceTest.chargeType( charges, "B-fee", 0, false );
		int contractId = contract( "B-balance" );
		TestServer.sql( "INSERT INTO service (mid, title) VALUES (0, 'B-internet')" );
		// MAX(id) picks the service just inserted; the account charges 20 for last month.
		TestServer.sql( "INSERT INTO contract_account (yy, mm, cid, sid, summa) SELECT ?, ?, ?, MAX(id), 20 FROM service",
						LAST_MONTH.getYear(), LAST_MONTH.getMonthValue(), contractId );
		TestServer.sql( "INSERT INTO contract_account_detail (contract_id, service_id, date_from, `sum`) SELECT ?, MAX(id), ?, 20 FROM service",
						contractId, date( LAST_MONTH ) );

		List<ContractBalanceChangedEvent> events = new CopyOnWriteArrayList<>();
		// The listener sees events for every contract, so the assertion below filters by this
		// contract and keeps types above 2.
		EventProcessor.getInstance().addListener( ( event, ctx ) -> events.add( event ), ContractBalanceChangedEvent.class );
		pay( payments, contractId, paymentType, LAST_MONTH, "100" );
		ChargeServiceTest.charge( charges, contractId, chargeType, LAST_MONTH, "30" );
		pay( payments, contractId, paymentType, TODAY, "50" );
		// Type 3 arrives with each payment and 4 with the charge, each carrying its sum: 100, 30,
		// 50.
		assertEquals( List.of( "3:100", "4:30", "3:50" ), events.stream().filter( e -> e.getContractId() == contractId && e.getType() > 2 )
			.map( e -> e.getType() + ":" + e.getSumma().stripTrailingZeros().toPlainString() ).toList() );

		ContractBalance last = service.contractBalanceGet( contractId, LAST_MONTH.getYear(), LAST_MONTH.getMonthValue() );
		assertSum( "100", last.getPayments() );
		assertSum( "30", last.getCharges() );
		assertSum( "20", last.getAccounts() );
		// This month's incoming balance is last month's result: 100 paid − 30 charged − 20 account
		// = 50.
		assertSum( "50", service.contractBalanceGet( contractId, TODAY.getYear(), TODAY.getMonthValue() ).getIncomingSaldo() );
		Period period = new Period( date( LAST_MONTH ), date( TODAY ) );
		assertEquals( List.of( LAST_MONTH.getMonthValue(), TODAY.getMonthValue() ), service.contractBalanceList( contractId, period ).stream().map( ContractBalance::getMonth ).toList() );

		List<BalanceDetailItem> detail = service.balanceDetailList( contractId, period, false );
		// Running balance in order: start 0, charge 30 gives -30, payment 100 gives 70, account 20
		// gives 50, today's payment 50 gives 100, and the closing type 8 holds 100.
		assertEquals( List.of( 7, 4, 3, 2, 3, 8 ), detail.stream().map( BalanceDetailItem::getType ).toList() );
		assertEquals( List.of( "0", "-30", "70", "50", "100", "100" ), detail.stream().map( i -> i.getSumAfterChange().stripTrailingZeros().toPlainString() ).toList() );
		assertEquals( "B-internet", detail.get( 3 ).getTypeTitle() );
		// The account list over both months sums to the single row of 20; that row's service id
		// leads to the matching detail row.
		assertSum( "20", service.contractAccountList( contractId, period, 1 ).getSum() );
		int serviceId = service.contractAccountList( contractId, period, 1 ).getList().get( 0 ).getServiceId();
		assertSum( "20", service.contractAccountDetailList( contractId, serviceId, period ).getList().get( 0 ).getSum() );
	}

	@Test
	public void transfer()
		throws Exception
	{
		BalanceService service = TestServer.admin( BalanceService.class );
		int superId = contract( "BT-super" );
		// Created with superId as its super-contract and sub mode 1, which makes it a sub-contract
		// for the transfer below.
		int sub = TestServer.admin( ContractService.class ).contractCreate( contractData( "BT-super/1" ).setContractSuperId( superId ).setContractSubMode( 1 ) );
		int stranger = contract( "BT-stranger" );
		BalanceDistributeData data = new BalanceDistributeData();
		data.setContractId( sub );
		// The transfer amount 25.005 is read back as 25 in both the payment and the charge sums
		// below.
		data.setAmout( new BigDecimal( "25.005" ) );
		// Without the two type settings the transfer is refused with this message.
		assertEquals( "В настройках не задан тип расхода и прихода для переноса (transfer.payment.type и transfer.charge.type)!",
					  fault( () -> service.contractBalanceTransfer( superId, date( TODAY ), List.of( data ), false ) ) );

		setting( "transfer.payment.type", String.valueOf( paymentType( TestServer.admin( PaymentService.class ), "BT-in", 0, 0 ) ) );
		setting( "transfer.charge.type", String.valueOf( ChargeServiceTest.chargeType( TestServer.admin( ChargeService.class ), "BT-out", 0, false ) ) );
		try
		{
			// Returns the ids of the credited contracts; the sub gets a payment of 25 and the
			// super a charge of the same sum.
			assertEquals( List.of( sub ), service.contractBalanceTransfer( superId, date( TODAY ), List.of( data ), false ) );
			assertSum( "25", TestServer.admin( PaymentService.class ).paymentList( sub, new Period(), 1 ).getSum() );
			assertSum( "25", TestServer.admin( ChargeService.class ).chargeList( superId, 0, new Period(), 1 ).getSum() );
			// With the last argument true, the same transfer is checked against the
			// super-contract's free funds, which cannot cover it.
			assertEquals( "Введенные суммы превышают свободные средства супердоговора!",
						  fault( () -> service.contractBalanceTransfer( superId, date( TODAY ), List.of( data ), true ) ) );
			// A contract that is not a sub of superId is refused.
			data.setContractId( stranger );
			assertEquals( "Некорректный ID договора", fault( () -> service.contractBalanceTransfer( superId, date( TODAY ), List.of( data ), false ) ).trim() );
		}
		finally
		{
			// Cleared in finally, so a failed assertion does not leave transfers configured for
			// other tests.
			setting( "transfer.payment.type", null );
			setting( "transfer.charge.type", null );
		}
	}
}
