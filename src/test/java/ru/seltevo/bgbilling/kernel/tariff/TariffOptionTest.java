/*
 * Seeds tariff options and one contract's option rows with SQL, runs ContractTariffOptionRun on
 * the server, and compares its seven printed lines in one assertion. The order of the expected
 * list follows the order in which the run prints.
 */
package ru.seltevo.bgbilling.kernel.tariff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The contract's tariff options as the web API reads them (ContractTariffOptionDao,
 * TariffOptionDao); nothing in the build calls the DAOs yet, so ContractTariffOptionRun reads them
 * on the server through DynamicCodeService.run.
 */
public class TariffOptionTest
{
	@Test
	public void contractOptions()
		throws Exception
	{
		int contractId = create( TestServer.admin( ContractService.class ), "TO-contract" );
		// 701 and 702 share group TO-g, but 702 is flagged unused. 703 is in another group and its
		// end date has passed, so it is left out of the list of options valid today.
		TestServer.sql( "INSERT INTO tariff_option (id, title, tariff_option_group_id, tariff_option_no_used, date2) VALUES"
						+ " (701, 'TO-A', 'TO-g', 0, NULL), (702, 'TO-B', 'TO-g', 1, NULL), (703, 'TO-C', 'TO-h', 0, '2000-01-01')" );
		// 701 is current, 702 ended ten days ago and 703 starts tomorrow. So the first line holds
		// 701 and 703, and the closed line holds 702. User 0 gives 703 an empty user title, hence
		// the trailing space after its sum.
		TestServer.sql( "INSERT INTO contract_tariff_option (cid, option_id, time_from, time_to, summa, uid) VALUES"
						+ " (?, 701, NOW() - INTERVAL 1 DAY, NULL, 100, 1),"
						+ " (?, 702, NOW() - INTERVAL 30 DAY, NOW() - INTERVAL 10 DAY, 50, 1),"
						+ " (?, 703, NOW() + INTERVAL 1 DAY, NOW() + INTERVAL 7 DAY, 30, 0)",
						contractId, contractId, contractId );

		// Expected in order: current and coming, closed, by ids, by the empty id list (blank),
		// group TO-g without unused, group TO-g with unused, and valid today among the given ids.
		assertEquals( List.of( "TO-A 701 100.00 admin; TO-C 703 30.00 ", "TO-B 702 50.00 admin",
							   "TO-A, TO-B, TO-C", "", "TO-A", "TO-A, TO-B", "TO-A, TO-B" ),
					  TariffTreeTest.run( ContractTariffOptionRun.class, contractId, "TO-g", 701, 702, 703 ) );
	}
}
