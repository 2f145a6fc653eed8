/*
 * Tests contract limits by calling LimitManager directly, together with the limit worker thread
 * and the limit changes that payments and charges cause. Every manager call goes through limits,
 * which supplies a pooled connection and commits it. lower, refused and tasks wrap limits for a
 * client's lowering, for the check that refuses one, and for listing automatic changes, while log
 * and assertLimit read the results. runTasksOfToday makes pending changes due today and lets the
 * worker apply them. lowerableContract writes its settings through PaymentServiceTest.setting, so
 * they stay on the server for the tests that run after it.
 */
package ru.seltevo.bgbilling.kernel.contract.limit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.ChargeServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.server.LimitChangeTaskWorker;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.ContractLimitLogManager;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

import seltevo.billing.server.contract.bean.LimitChangeTask;

/**
 * The limits of contracts through {@link LimitManager}, on a connection of the server's pool (no
 * service of the build sets limits yet; the web actions that do come with the web part), and the
 * program's own limit worker and payment listener.
 */
public class LimitManagerTest
{
	@FunctionalInterface
	interface LimitCall<T>
	{
		/**
		 * A functional interface rather than Function, because the lambdas passed to it call
		 * manager methods that throw checked exceptions.
		 */
		T call( LimitManager manager )
			throws Exception;
	}

	/** Runs the call on a pooled connection and commits it, as a service call would. */
	static <T> T limits( LimitCall<T> call )
		throws Exception
	{
		try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
		{
			// The result is taken before the commit, and the commit happens only when the call
			// returns. A throwing call leaves its work uncommitted, and try-with-resources still
			// closes the connection.
			T result = call.call( new LimitManager( con ) );
			con.commit();
			return result;
		}
	}

	static void lower( int contractId, String sum, int days )
		throws Exception
	{
		limits( manager -> {
			manager.lowLimit( contractId, new BigDecimal( sum ), days );
			return null;
		} );
	}

	/** What the check before a client's lowering ({@link LimitManager#getContractLimitParameters}) refuses. */
	static String refused( LimitCall<?> call )
	{
		// assertThrows fails the test if the check throws nothing. Otherwise the BGException's
		// message is returned for comparison.
		return assertThrows( BGException.class, () -> limits( call ) ).getMessage();
	}

	static List<ContractLimitAvto> tasks( int contractId, String status )
		throws Exception
	{
		return limits( manager -> {
			SearchResult<ContractLimitAvto> result = new SearchResult<>( PAGE );
			// The status filters the tasks, with on selecting pending ones. Null returns tasks of
			// any status, which is how the applied task is still seen with status off.
			manager.searchContractLimitAvto( result, contractId, status );
			return result.getList();
		} );
	}

	static List<ContractLimitLog> log( int contractId )
		throws Exception
	{
		try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
		{
			// Only reads, so unlike limits there is nothing to commit.
			SearchResult<ContractLimitLog> result = new SearchResult<>( null, PAGE );
			new ContractLimitLogManager( con ).searchContractLimitLog( result, contractId );
			return result.getList();
		}
	}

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
		// compareTo rather than equals, so -100 and -100.00 count as the same limit.
		assertEquals( 0, new BigDecimal( expected ).compareTo( limit( contractId ) ), () -> "limit " + expected );
	}

	/** The day of the contract's pending limit changes comes, and the program's worker runs them. */
	static void runTasksOfToday( int contractId )
		throws Exception
	{
		// Moving the date of every pending task of the contract to today makes it due, so the
		// worker applies it now instead of on its own day.
		TestServer.sql( "UPDATE contract_limit_period SET dt=CURDATE() WHERE cid=? AND status='on'", contractId );
		LimitChangeTaskWorker worker = new LimitChangeTaskWorker();
		worker.start();
		try
		{
			// Polls up to 100 times with 100 ms sleeps, about 10 seconds, until no pending task is
			// left. It does not fail on timeout, so the limit assertions that follow are what
			// catch a worker that did nothing.
			for( int i = 0; i < 100 && !tasks( contractId, "on" ).isEmpty(); i++ )
			{
				Thread.sleep( 100 );
			}
		}
		finally
		{
			// Interrupting in finally stops the worker thread even when the polling throws.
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
		// The groups value is a bit mask, so 1 sets bit 0 alone and puts the contract in group 0
		// and in no other group.
		contracts.contractUpdate( contractId, contracts.contractGet( contractId ).setGroups( 1 ) );
		return contractId;
	}

	@Test
	public void limitAndTemporaryChange()
		throws Exception
	{
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "L-limit" );
		limits( manager -> {
			// The first argument is the user written to the log, and the last is the days stored
			// there, as the log checks below show with users 1, 1 and days 0, 3.
			manager.updateContractLimit( 1, new BigDecimal( "-100" ), contractId, "кредит", 0 );
			// a change for 3 days: the limit now, and a task that takes the change back on the third day
			manager.updateContractLimit( 1, new BigDecimal( "-250" ), contractId, "на праздники", 3 );
			// The task's delta of -150 is -250 − (-100), so applying it brings -250 back to -100.
			return manager.addMoveTask( new LimitChangeTask().setContractId( contractId ).setUserId( 1 )
				.setDate( TimeUtils.convertLocalDateToSqlDate( TODAY.plusDays( 3 ) ) ).setDeltaSum( new BigDecimal( "-150" ) ) );
		} );
		assertLimit( "-250", contractId );

		List<ContractLimitAvto> tasks = tasks( contractId, "on" );
		assertEquals( 1, tasks.size() );
		assertEquals( 0, new BigDecimal( "-150" ).compareTo( tasks.get( 0 ).getValue() ) );
		assertEquals( TODAY.plusDays( 3 ), TimeUtils.convertDateToLocalDate( tasks.get( 0 ).getDate() ) );

		runTasksOfToday( contractId );
		assertLimit( "-100", contractId );
		// After the run the single task is kept with status off rather than removed.
		assertEquals( "off", tasks( contractId, null ).get( 0 ).getStatus() );

		List<ContractLimitLog> log = log( contractId );
		// The worker's own change is logged as user 0 with 0 days and the new limit of -100.
		assertEquals( List.of( "кредит", "на праздники", "Изменение лимита по задаче" ), log.stream().map( ContractLimitLog::getComment ).toList() );
		assertEquals( List.of( 1, 1, 0 ), log.stream().map( ContractLimitLog::getUserId ).toList() );
		assertEquals( List.of( 0, 3, 0 ), log.stream().map( ContractLimitLog::getDays ).toList() );
		assertEquals( 0, new BigDecimal( "-100" ).compareTo( log.get( 2 ).getLimitValue() ) );

	}

	@Test
	public void loweringPaidOff()
		throws Exception
	{
		PaymentService payments = TestServer.admin( PaymentService.class );
		int type = PaymentServiceTest.paymentType( payments, "L-cash", 0, 0 );
		int contractId = lowerableContract( "L-lower" );

		// Lowering by 60 for 5 days gives -60 and leaves one open lowering, so the check refuses
		// another one.
		lower( contractId, "60", 5 );
		assertLimit( "-60", contractId );
		String open = "Вы не можете в данный момент понизить лимит. Превышено максимальное количество не погашенных и/или частично погашенных понижений";
		assertEquals( open, refused( manager -> {
			return manager.getContractLimitParameters( Setup.getSetup(), TestServer.admin( ContractService.class ).contractGet( contractId ) );
		} ) );

		// a part of the lowering paid is not enough, the rest pays it off and restores the limit
		PaymentServiceTest.pay( payments, contractId, type, TODAY, "20" );
		// Paying 20 of the 60 leaves the limit at -60 and the lowering still open. The next 40
		// makes 60, which restores the limit to 0 and removes the pending task.
		assertLimit( "-60", contractId );
		assertEquals( open, refused( manager -> {
			return manager.getContractLimitParameters( Setup.getSetup(), TestServer.admin( ContractService.class ).contractGet( contractId ) );
		} ) );
		PaymentServiceTest.pay( payments, contractId, type, TODAY, "40" );
		assertLimit( "0", contractId );
		assertTrue( tasks( contractId, null ).isEmpty() );

		// With nothing open, lowering is allowed again. The log shows each client lowering as user
		// -1 and the payoff as user 0.
		lower( contractId, "30", 2 );
		assertLimit( "-30", contractId );
		assertEquals( List.of( -1, 0, -1 ), log( contractId ).stream().map( ContractLimitLog::getUserId ).toList() );
	}

	@Test
	public void expiredLoweringLocks()
		throws Exception
	{
		ChargeService charges = TestServer.admin( ChargeService.class );
		int type = ChargeServiceTest.chargeType( charges, "L-charge", 0, false );
		int contractId = lowerableContract( "L-expire" );

		// Lowering by 50 for 1 day, followed by a charge of 70 dated today.
		lower( contractId, "50", 1 );
		charges.chargeUpdate( new Charge().setId( -1 ).setContractId( contractId ).setTypeId( type ).setDate( TimeUtils.convertLocalDateToTimestamp( TODAY ) )
			.setSum( new BigDecimal( "70" ) ) );
		// the term ends with the balance below the restored limit
		runTasksOfToday( contractId );
		// The worker restores the limit to 0, and that lowering counts as expired. With
		// maxexpiredforblock 1, this one expired lowering locks lowering, and the repeated check
		// shows the lock holds.
		assertLimit( "0", contractId );
		String expired = "Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована";
		assertEquals( expired, refused( manager -> {
			return manager.getContractLimitParameters( Setup.getSetup(), TestServer.admin( ContractService.class ).contractGet( contractId ) );
		} ) );
		assertEquals( expired, refused( manager -> {
			return manager.getContractLimitParameters( Setup.getSetup(), TestServer.admin( ContractService.class ).contractGet( contractId ) );
		} ) );

		limits( manager -> {
			// With mode 0 set, the direct lowering takes the limit to -10. Once mode 1 is set, the
			// check refuses with the plain lock message instead of the expired one.
			manager.setLimitManageMode( 1, contractId, 0 );
			return null;
		} );
		lower( contractId, "10", 1 );
		assertLimit( "-10", contractId );
		limits( manager -> {
			manager.setLimitManageMode( 1, contractId, 1 );
			return null;
		} );
		assertEquals( "Возможность понижения лимита заблокирована", refused( manager -> {
			return manager.getContractLimitParameters( Setup.getSetup(), TestServer.admin( ContractService.class ).contractGet( contractId ) );
		} ) );
	}

	@Test
	public void loweringNeedsSettings()
		throws Exception
	{
		// This contract is given no groups here, so no lowering settings apply to it and the check
		// refuses for missing configuration.
		int other = ContractServiceTest.create( TestServer.admin( ContractService.class ), "L-other" );
		assertEquals( "Возможность понижения лимита заблокирована (не задана конфигурация)", refused( manager -> {
			return manager.getContractLimitParameters( Setup.getSetup(), TestServer.admin( ContractService.class ).contractGet( other ) );
		} ) );
	}
}
