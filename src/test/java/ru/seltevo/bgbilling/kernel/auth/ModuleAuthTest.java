package ru.seltevo.bgbilling.kernel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.bgbilling.kernel.task.SchedulerTest.con;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.sql.Connection;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.ContractParameterServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * A customer's login found by the kernel (contract title, or a text parameter of the contract) and
 * by the call module (its login number or alias in user_login_1 and user_alias_1, valid today),
 * each with the contract and its stored password, on a pooled connection as the web login does.
 */
public class ModuleAuthTest
{
	/** The user found by auth for the login, or null. */
	static ModuleUser find( ModuleAuth auth, String login, int moduleId, int authMode )
		throws Exception
	{
		// The connection closes after the lookup, so the returned user holds what it needs already
		// read.
		try( Connection con = con() )
		{
			return auth.findModuleUserByLogin( login, moduleId, authMode, con );
		}
	}

	static String user( ModuleUser user )
	{
		// "contractId title password", or null when nothing was found.
		return user == null ? null : user.getContractId() + " " + user.getContractTitle() + " " + user.getPassword();
	}

	@Test
	public void kernel()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int first = create( service, "auth-k1" );
		int second = create( service, "auth-k2" );
		service.contractPasswordUpdate( first, "secret1", false );
		service.contractPasswordUpdate( second, "secret2", false );
		int parameter = ContractParameterServiceTest.parameter( "auth-login", EntitySpecAttrType.TEXT );
		service.contractParameterTextUpdate( second, new EntityAttrText( second, parameter, "ivanov" ) );

		ModuleAuth auth = new ModuleAuthImpl();
		// mode 1: the contract's title
		assertEquals( first + " auth-k1 secret1", user( find( auth, "auth-k1", 0, 1 ) ) );
		assertEquals( second + " auth-k2 secret2", user( find( auth, "auth-k2", 0, 1 ) ) );
		assertNull( find( auth, "auth-none", 0, 1 ) );
		assertNull( find( auth, " ", 0, 1 ) );
		// Mode 3 finds nothing even for an existing title.
		assertNull( find( auth, "auth-k1", 0, 3 ) );

		// mode 2: the text parameter that the setting names, none without it
		assertNull( find( auth, "ivanov", 0, 2 ) );
		setting( "web.auth.contract.text.parameter", String.valueOf( parameter ) );
		try
		{
			assertEquals( second + " auth-k2 secret2", user( find( auth, "ivanov", 0, 2 ) ) );
			// In mode 2 the contract title no longer matches.
			assertNull( find( auth, "auth-k2", 0, 2 ) );
		}
		finally
		{
			setting( "web.auth.contract.text.parameter", null );
		}
	}

	@Test
	public void callModule()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int first = create( service, "auth-c1" );
		int second = create( service, "auth-c2" );
		LocalDate today = LocalDate.now();
		// Login 11 is open-ended, 12 ends today, 13 ended yesterday and 14 starts tomorrow.
		TestServer.sql( "INSERT INTO user_login_1 (id, login, pswd, cid, date1, date2) VALUES (11, 5001, 'p5001', ?, ?, NULL), "
			+ "(12, 5002, 'p5002', ?, ?, ?), (13, 5003, 'p5003', ?, ?, ?), (14, 5004, 'p5004', ?, ?, NULL)",
						first, today.minusDays( 10 ), second, today.minusDays( 10 ), today, second, today.minusDays( 10 ), today.minusDays( 1 ),
						second, today.plusDays( 1 ) );
		TestServer.sql( "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (11, 'petrov'), (11, '7001'), (13, 'old')" );

		// Fully qualified because ModuleAuthImpl in this package is the kernel's own.
		ModuleAuth auth = new seltevo.billing.server.call.ModuleAuthImpl();
		assertEquals( first + " auth-c1 p5001", user( find( auth, "5001", 1, 0 ) ) );
		// valid until today
		assertEquals( second + " auth-c2 p5002", user( find( auth, "5002", 1, 0 ) ) );
		// by alias, a numeric one too
		assertEquals( first + " auth-c1 p5001", user( find( auth, "petrov", 1, 0 ) ) );
		// A numeric alias is matched as an alias, not taken as a login number.
		assertEquals( first + " auth-c1 p5001", user( find( auth, "7001", 1, 0 ) ) );
		// ended yesterday or starting tomorrow, by number or alias
		assertNull( find( auth, "5003", 1, 0 ) );
		// An alias of a login that has ended is not found.
		assertNull( find( auth, "old", 1, 0 ) );
		assertNull( find( auth, "5004", 1, 0 ) );
		assertNull( find( auth, "nobody", 1, 0 ) );
		// An empty login finds nothing.
		assertNull( find( auth, "", 1, 0 ) );
	}
}
