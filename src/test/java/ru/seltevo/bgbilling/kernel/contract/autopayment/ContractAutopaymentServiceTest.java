/*
 * Tests the kernel autopayment service: per-contract permission, the offered modes and their
 * limits, validation of a chosen mode, stored autopayment history and invocation. Each test runs
 * with all kernel autopayment flags on and a monthly sum maximum of 5000. These are set before
 * each test and removed after it, so a test can switch a setting off without affecting the next
 * one. Helper methods build the mode objects that contractAutopaymentModeCheck validates.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.contract;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode.ContractAutopaymentModeAuto;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode.ContractAutopaymentModePeriodic;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Autopayments of the kernel (module 0, settings under "kernel."), searched and invoked through the
 * kernel's autopayment manager that the service finds by the module's name.
 */
public class ContractAutopaymentServiceTest
{
	/**
	 * Set to "1" before each test and cleared after it; the first is the overall switch, the
	 * others enable one mode each.
	 */
	private static final String[] SETTINGS = { "kernel.autopayment.enable", "kernel.autopayment.mode.week.enable",
											   "kernel.autopayment.mode.month.enable", "kernel.autopayment.mode.auto.enable" };

	@BeforeEach
	public void enable()
		throws Exception
	{
		for( String key : SETTINGS )
		{
			setting( key, "1" );
		}
		// Caps the month mode's sum; refusals quote 5000 for month but 3000 for week, which has no
		// such setting here.
		setting( "kernel.autopayment.mode.month.sum.max", "5000" );
	}

	@AfterEach
	public void disable()
		throws Exception
	{
		for( String key : SETTINGS )
		{
			// Null removes the setting, so the service falls back to its defaults.
			setting( key, null );
		}
		setting( "kernel.autopayment.mode.month.sum.max", null );
	}

	/**
	 * Builds a week or month choice fixed to day 5; a null sum passes through so the check's
	 * missing-sum refusal can be reached.
	 */
	static ContractAutopaymentModePeriodic periodic( AutopaymentMode mode, String sum )
	{
		ContractAutopaymentModePeriodic result = new ContractAutopaymentModePeriodic();
		result.setMode( mode );
		result.setDay( 5 );
		result.setSum( sum != null ? new BigDecimal( sum ) : null );
		return result;
	}

	/**
	 * Builds an AUTO choice whose day, week and month limits are parsed from strings.
	 */
	static ContractAutopaymentModeAuto auto( String day, String week, String month )
	{
		ContractAutopaymentModeAuto result = new ContractAutopaymentModeAuto();
		result.setMode( AutopaymentMode.AUTO );
		result.setDaySum( new BigDecimal( day ) );
		result.setWeekSum( new BigDecimal( week ) );
		result.setMonthSum( new BigDecimal( month ) );
		return result;
	}

	/**
	 * Creates a contract and grants it autopayment, so mode listing and checks are not refused for
	 * lack of permission.
	 */
	static int enabledContract( ContractAutopaymentService service, String title )
		throws Exception
	{
		int result = contract( title );
		service.setEnabled( result, true );
		return result;
	}

	@Test
	public void autopayments()
		throws Exception
	{
		ContractAutopaymentService service = TestServer.admin( ContractAutopaymentService.class );
		int first = contract( "AP-1" ), second = contract( "AP-2" ), third = contract( "AP-3" );

		// the permission changes only once, and a contract without it is not allowed
		assertFalse( service.isEnabled( first ) );
		// setEnabled returns whether the stored record changed. Repeating true on first gives
		// false. Setting third to false gives true because it creates a record, which the search
		// below shows as "false".
		assertTrue( service.setEnabled( first, true ) );
		assertFalse( service.setEnabled( first, true ) );
		assertTrue( service.setEnabled( second, true ) );
		assertTrue( service.setEnabled( third, false ) );
		assertTrue( service.isEnabled( first ) );
		assertFalse( service.isEnabled( third ) );
		// Contract id 0 lists the permissions of all contracts; the filter keeps this test's
		// three, each recorded with user id 1.
		SearchResult<ContractAutopayment> permissions = service.searchContractAutopayment( 0, null, null, new Page( 1, 100 ) );
		assertEquals( List.of( first + " true 1", second + " true 1", third + " false 1" ), permissions.getList().stream()
			.filter( p -> List.of( first, second, third ).contains( p.getContractId() ) )
			.map( p -> p.getContractId() + " " + p.isEnabled() + " " + p.getUserId() ).toList() );
		// A positive contract id narrows the search to that contract, giving one record.
		assertEquals( 1, service.searchContractAutopayment( second, null, null, new Page( 1, 10 ) ).getPage().getRecordCount() );

		// the modes of the settings, with their defaults and the month's maximum from the settings
		List<ContractAutopaymentMode> modes = service.contractAutopaymentModeList( first );
		// The modes come in the order WEEK, MONTH, AUTO.
		assertEquals( List.of( AutopaymentMode.WEEK, AutopaymentMode.MONTH, AutopaymentMode.AUTO ), modes.stream().map( ContractAutopaymentMode::getMode ).toList() );
		ContractAutopaymentModePeriodic month = (ContractAutopaymentModePeriodic)modes.get( 1 );
		// The month defaults are day 1, sum 50 and minimum 50, with the maximum 5000 taken from
		// the setting.
		assertEquals( "1 50 50 5000", month.getDay() + " " + month.getSum() + " " + month.getSumMin() + " " + month.getSumMax() );
		ContractAutopaymentModeAuto auto = (ContractAutopaymentModeAuto)modes.get( 2 );
		// AUTO defaults and caps per period: day 500 up to 3000, week 1000 up to 5000, month 3000
		// up to 10000.
		assertEquals( "500/3000 1000/5000 3000/10000", auto.getDaySum() + "/" + auto.getDaySumMax() + " " + auto.getWeekSum() + "/" + auto.getWeekSumMax()
														+ " " + auto.getMonthSum() + "/" + auto.getMonthSumMax() );

		// a choice within the limits passes, a month's sum above them is refused
		service.contractAutopaymentModeCheck( first, periodic( AutopaymentMode.WEEK, "3000" ) );
		service.contractAutopaymentModeCheck( second, auto( "100", "500", "1000" ) );
		// 6000 exceeds the month cap of 5000; the message quotes the whole allowed range.
		assertEquals( "Сумма должна быть в пределах от 50 до 5000.", fault( () -> service.contractAutopaymentModeCheck( first, periodic( AutopaymentMode.MONTH, "6000" ) ) ) );

		// the contract's autopayments, the closed one and the current one
		TestServer.sql( "INSERT INTO kernel_autopayment (contract_id, date1, date2, sum, mode, mode_data) VALUES (?, '2024-01-01', '2024-02-01', 100, 1, 'autopayment.mode.week.day=2')", first );
		TestServer.sql( "INSERT INTO kernel_autopayment (contract_id, date1, sum, mode) VALUES (?, '2024-02-01', 300, 2)", first );
		TestServer.sql( "INSERT INTO kernel_autopayment (contract_id, date1, sum, mode) VALUES (?, '2024-02-01', 500, 3)", second );
		// With page size 1, this contract's two rows give a record count of 2; page 1 holds the
		// closed row and page 2 the open one, and the other contract's row is not counted.
		SearchResult<Autopayment> found = service.autopaymentSearch( first, null, null, new Page( 1, 1 ) );
		assertEquals( 2, found.getPage().getRecordCount() );
		Autopayment closed = found.getList().get( 0 );
		assertEquals( "WEEK 100.00 autopayment.mode.week.day=2", closed.getMode() + " " + closed.getSum() + " " + closed.getModeData() );
		assertTrue( closed.getPeriod().getDateTo() != null );
		assertEquals( List.of( "MONTH 300.00 true" ), service.autopaymentSearch( first, null, null, new Page( 2, 1 ) ).getList().stream()
			.map( a -> a.getMode() + " " + a.getSum() + " " + ( a.getPeriod().getDateTo() == null ) ).toList() );

		// the kernel has no payment system to charge
		assertEquals( "Операция не поддерживается", fault( () -> service.autopaymentInvoke( first, BigDecimal.TEN ) ) );
	}

	@Test
	public void modesFollowSettingsAndPermission()
		throws Exception
	{
		ContractAutopaymentService service = TestServer.admin( ContractAutopaymentService.class );
		int contractId = enabledContract( service, "AP-modes" );

		// With AUTO off, it drops out of the list and an AUTO check fails with the mode-type
		// refusal.
		setting( "kernel.autopayment.mode.auto.enable", null );
		assertEquals( List.of( AutopaymentMode.WEEK, AutopaymentMode.MONTH ), service.contractAutopaymentModeList( contractId ).stream().map( ContractAutopaymentMode::getMode ).toList() );
		assertEquals( "Невозможно подключить автоплатеж данного типа.", fault( () -> service.contractAutopaymentModeCheck( contractId, auto( "1", "1", "1" ) ) ) );

		// Without the contract's permission the list is empty and checks fail with the contract
		// refusal.
		service.setEnabled( contractId, false );
		assertEquals( List.of(), service.contractAutopaymentModeList( contractId ) );
		assertEquals( "Невозможно подключить автоплатеж для данного договора.", fault( () -> service.contractAutopaymentModeCheck( contractId, periodic( AutopaymentMode.WEEK, "100" ) ) ) );

		service.setEnabled( contractId, true );
		// With permission restored, clearing the overall switch alone still empties the list.
		setting( "kernel.autopayment.enable", null );
		assertEquals( List.of(), service.contractAutopaymentModeList( contractId ) );
	}

	@Test
	public void checkRefusals()
		throws Exception
	{
		ContractAutopaymentService service = TestServer.admin( ContractAutopaymentService.class );
		int contractId = enabledContract( service, "AP-check" );

		// A missing mode or sum is reported by its field path. A week sum of 49, one below 50, is
		// refused by range. An AUTO limit of 0 asks for limits, and each AUTO limit one above its
		// cap names that period.
		assertEquals( "autopaymentMode.mode", fault( () -> service.contractAutopaymentModeCheck( contractId, periodic( null, "100" ) ) ) );
		assertEquals( "autopaymentMode.sum", fault( () -> service.contractAutopaymentModeCheck( contractId, periodic( AutopaymentMode.WEEK, null ) ) ) );
		assertEquals( "Сумма должна быть в пределах от 50 до 3000.", fault( () -> service.contractAutopaymentModeCheck( contractId, periodic( AutopaymentMode.WEEK, "49" ) ) ) );
		assertEquals( "Укажите ограничения.", fault( () -> service.contractAutopaymentModeCheck( contractId, auto( "100", "0", "100" ) ) ) );
		assertEquals( "Сумма ограничения за день должна быть до 3000.", fault( () -> service.contractAutopaymentModeCheck( contractId, auto( "3001", "1", "1" ) ) ) );
		assertEquals( "Сумма ограничения за неделю должна быть до 5000.", fault( () -> service.contractAutopaymentModeCheck( contractId, auto( "1", "5001", "1" ) ) ) );
		assertEquals( "Сумма ограничения за месяц должна быть до 10000.", fault( () -> service.contractAutopaymentModeCheck( contractId, auto( "1", "1", "10001" ) ) ) );
	}

	@Test
	public void contractIdMustBePositive()
		throws Exception
	{
		ContractAutopaymentService service = TestServer.admin( ContractAutopaymentService.class );
		// A zero or negative contract id is refused, here even with a null page.
		assertEquals( "Недопустимый аргумент", fault( () -> service.autopaymentSearch( 0, null, null, null ) ) );
		assertEquals( "Недопустимый аргумент", fault( () -> service.autopaymentInvoke( -1, BigDecimal.TEN ) ) );
	}
}
