package ru.seltevo.bgbilling.kernel.contract.limit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.ChargeServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.contract.limit.server.LimitChangeTaskWorker;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

public class ContractLimitServiceTest
{
	static final LocalDate TODAY = LocalDate.now();
	static final Page PAGE = new Page( 1, 100 );

	static BigDecimal limit( int contractId )
		throws Exception
	{
		return TestServer.admin( ContractService.class ).contractGet( contractId ).getBalanceLimit();
	}

	static void assertLimit( String expected, int contractId )
		throws Exception
	{
		assertEquals( 0, new BigDecimal( expected ).compareTo( limit( contractId ) ), () -> "limit " + expected );
	}

	/** The day of the contract's pending limit changes comes, and the program's worker runs them. */
	static void runTasksOfToday( ContractLimitService service, int contractId )
		throws Exception
	{
		TestServer.sql( "UPDATE contract_limit_period SET dt=CURDATE() WHERE cid=? AND status='on'", contractId );
		LimitChangeTaskWorker worker = new LimitChangeTaskWorker();
		worker.start();
		try
		{
			for( int i = 0; i < 100 && !service.contractLimitTaskList( contractId, "on", PAGE ).getList().isEmpty(); i++ )
			{
				Thread.sleep( 100 );
			}
		}
		finally
		{
			worker.interrupt();
		}
	}

	/**
	 * Lowering by the client is allowed to contracts of group 0 (label 2): from 10 to 100 for 1 to
	 * 10 days down to -100, with no open lowering, and locked after one expired lowering.
	 */
	static int lowerableContract( String title )
		throws Exception
	{
		PaymentServiceTest.setting( "contract.limit.1.label.ids", "2" );
		PaymentServiceTest.setting( "contract.limit.1.mode.default", "0" );
		PaymentServiceTest.setting( "contract.limit.1.delaydays", "0" );
		PaymentServiceTest.setting( "contract.limit.1.maxexpiredforblock", "1" );
		ContractService contracts = TestServer.admin( ContractService.class );
		int contractId = ContractServiceTest.create( contracts, title );
		contracts.contractUpdate( contractId, contracts.contractGet( contractId ).setGroups( 1 ) );
		return contractId;
	}

	@Test
	public void limitAndTemporaryChange()
		throws Exception
	{
		ContractLimitService service = TestServer.admin( ContractLimitService.class );
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "L-limit" );
		service.contractLimitUpdate( contractId, new BigDecimal( "-100" ), "кредит", 0 );
		service.contractLimitUpdate( contractId, new BigDecimal( "-250" ), "на праздники", 3 );
		assertLimit( "-250", contractId );

		List<ContractLimitAvto> tasks = service.contractLimitTaskList( contractId, "on", PAGE ).getList();
		assertEquals( 1, tasks.size() );
		assertEquals( 0, new BigDecimal( "-150" ).compareTo( tasks.get( 0 ).getValue() ) );
		assertEquals( TODAY.plusDays( 3 ), TimeUtils.convertDateToLocalDate( tasks.get( 0 ).getDate() ) );

		runTasksOfToday( service, contractId );
		assertLimit( "-100", contractId );
		assertEquals( "off", service.contractLimitTaskList( contractId, null, PAGE ).getList().get( 0 ).getStatus() );

		List<ContractLimitLog> log = service.contractLimitLogList( contractId, null, PAGE ).getList();
		assertEquals( List.of( "кредит", "на праздники", "Изменение лимита по задаче" ), log.stream().map( ContractLimitLog::getComment ).toList() );
		assertEquals( List.of( 1, 1, 0 ), log.stream().map( ContractLimitLog::getUserId ).toList() );
		assertEquals( List.of( 0, 3, 0 ), log.stream().map( ContractLimitLog::getDays ).toList() );
		assertEquals( 0, new BigDecimal( "-100" ).compareTo( log.get( 2 ).getLimitValue() ) );

		assertEquals( "Договор не найден", ContractServiceTest.fault( () -> service.contractLimitUpdate( -7, BigDecimal.ONE, "", 0 ) ) );
	}

	@Test
	public void loweringPaidOff()
		throws Exception
	{
		ContractLimitService service = TestServer.admin( ContractLimitService.class );
		PaymentService payments = TestServer.admin( PaymentService.class );
		int type = PaymentServiceTest.paymentType( payments, "L-cash", 0, 0 );
		int contractId = lowerableContract( "L-lower" );

		service.contractLimitLower( contractId, new BigDecimal( "60" ), 5 );
		assertLimit( "-60", contractId );
		String open = "Вы не можете в данный момент понизить лимит. Превышено максимальное количество не погашенных и/или частично погашенных понижений";
		assertEquals( open, ContractServiceTest.fault( () -> service.contractLimitLower( contractId, BigDecimal.TEN, 1 ) ) );

		// a part of the lowering paid is not enough, the rest pays it off and restores the limit
		PaymentServiceTest.pay( payments, contractId, type, TODAY, "20" );
		assertLimit( "-60", contractId );
		assertEquals( open, ContractServiceTest.fault( () -> service.contractLimitLower( contractId, BigDecimal.TEN, 1 ) ) );
		PaymentServiceTest.pay( payments, contractId, type, TODAY, "40" );
		assertLimit( "0", contractId );
		assertTrue( service.contractLimitTaskList( contractId, null, PAGE ).getList().isEmpty() );

		service.contractLimitLower( contractId, new BigDecimal( "30" ), 2 );
		assertLimit( "-30", contractId );
		assertEquals( List.of( -1, 0, -1 ), service.contractLimitLogList( contractId, null, PAGE ).getList().stream().map( ContractLimitLog::getUserId ).toList() );
	}

	@Test
	public void expiredLoweringLocks()
		throws Exception
	{
		ContractLimitService service = TestServer.admin( ContractLimitService.class );
		ChargeService charges = TestServer.admin( ChargeService.class );
		int type = ChargeServiceTest.chargeType( charges, "L-charge", 0, false );
		int contractId = lowerableContract( "L-expire" );

		service.contractLimitLower( contractId, new BigDecimal( "50" ), 1 );
		charges.chargeUpdate( new Charge().setId( -1 ).setContractId( contractId ).setTypeId( type ).setDate( TimeUtils.convertLocalDateToTimestamp( TODAY ) )
			.setSum( new BigDecimal( "70" ) ) );
		// the term ends with the balance below the restored limit
		runTasksOfToday( service, contractId );
		assertLimit( "0", contractId );
		String expired = "Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована";
		assertEquals( expired, ContractServiceTest.fault( () -> service.contractLimitLower( contractId, BigDecimal.TEN, 1 ) ) );
		assertEquals( expired, ContractServiceTest.fault( () -> service.contractLimitLower( contractId, BigDecimal.TEN, 1 ) ) );

		service.contractLimitManageModeUpdate( contractId, 0 );
		service.contractLimitLower( contractId, BigDecimal.TEN, 1 );
		assertLimit( "-10", contractId );
		service.contractLimitManageModeUpdate( contractId, 1 );
		assertEquals( "Возможность понижения лимита заблокирована", ContractServiceTest.fault( () -> service.contractLimitLower( contractId, BigDecimal.TEN, 1 ) ) );
		assertEquals( "mode", ContractServiceTest.fault( () -> service.contractLimitManageModeUpdate( contractId, 7 ) ) );
	}

	@Test
	public void loweringBounds()
		throws Exception
	{
		ContractLimitService service = TestServer.admin( ContractLimitService.class );
		int contractId = lowerableContract( "L-bounds" );
		assertEquals( "Сумма понижения должна быть от 10 до 100", ContractServiceTest.fault( () -> service.contractLimitLower( contractId, new BigDecimal( "5" ), 1 ) ) );
		assertEquals( "Срок понижения должен быть от 1 до 10 дней", ContractServiceTest.fault( () -> service.contractLimitLower( contractId, BigDecimal.TEN, 11 ) ) );
		service.contractLimitUpdate( contractId, new BigDecimal( "-50" ), "", 0 );
		assertEquals( "Лимит не может быть ниже -100", ContractServiceTest.fault( () -> service.contractLimitLower( contractId, new BigDecimal( "60" ), 1 ) ) );
		assertLimit( "-50", contractId );

		int other = ContractServiceTest.create( TestServer.admin( ContractService.class ), "L-other" );
		assertEquals( "Возможность понижения лимита заблокирована (не задана конфигурация)",
					  ContractServiceTest.fault( () -> service.contractLimitLower( other, BigDecimal.TEN, 1 ) ) );
	}
}
