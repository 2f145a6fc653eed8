/*
 * Exercises LoginManager's reading, password, alias and conflict logic through CallLoginManager, a
 * subclass for module 1 whose write and transfer hooks do nothing. Each logins call opens a pooled
 * connection, builds a fresh manager on it, runs the lambda, and commits before closing, so
 * changes are visible to later lookups. Results are checked through ModuleAuthImpl lookups, the
 * log_login_pswd table, and the conflict messages returned by checkLogin and checkAliases. The
 * rows are seeded directly into user_login_1 and user_alias_1.
 */
package ru.seltevo.bgbilling.kernel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static ru.seltevo.bgbilling.kernel.auth.ModuleAuthTest.find;
import static ru.seltevo.bgbilling.kernel.auth.ModuleAuthTest.user;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.bgbilling.kernel.task.SchedulerTest.con;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import seltevo.billing.server.call.ModuleAuthImpl;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.util.MonthForRecalc;
import seltevo.billing.server.util.db.TableCopier;

/**
 * The call module's logins of module 1 kept by LoginManager (its module part, here the least that
 * reads a login's row): a changed password and aliases are what the module's login then accepts,
 * the change of password is logged; a login number or alias that another login holds in an
 * overlapping period is refused.
 */
public class LoginManagerTest
{
	static class CallLoginManager
		extends LoginManager
	{
		CallLoginManager( Connection con )
		{
			// The 1 is the module id, matching the user_login_1 and user_alias_1 tables seeded
			// below.
			super( con, 1 );
		}

		@Override
		protected Login getLoginFromResultSet( ResultSet rs )
			throws SQLException
		{
			// Only the id, login number, contract and dates are read, so the password and other
			// Login fields stay unset.
			return new Login().setId( rs.getInt( "id" ) ).setLogin( rs.getInt( "login" ) ).setContractId( rs.getInt( "cid" ) )
				.setDate1( rs.getDate( "date1" ) ).setDate2( rs.getDate( "date2" ) );
		}

		@Override
		public Login addLogin( Login login, Preferences moduleSetup )
		{
			// Adding, updating, wrapping and moving logins are stubbed with no effect, and
			// addLogin returns null. The tests call only reading, password, alias and conflict
			// methods.
			return null;
		}

		@Override
		public void updateLogin( Login login )
		{
		}

		@Override
		public String checkAliases( Login login, Set<String> aliases )
		{
			// This delegates to the base class's conflict check, so the alias tests exercise the
			// inherited logic.
			return checkConflictAliases( login, aliases );
		}

		@Override
		protected void doSpecificWrapActions( int newLoginId, Date dateOpen, Date dateClose, Login login, TableCopier tableCopier )
		{
		}

		@Override
		protected void moveLoginData( Login login, int cidFrom, int cidTo )
		{
		}

		@Override
		protected void wrapLoginData( Login login, Login loginTo )
		{
		}

		@Override
		public void recalcAfterMove( MonthForRecalc monthForRecalc, int cidFrom, int cidTo )
		{
		}
	}

	/**
	 * LoginCall exists so that lambdas may throw checked exceptions, which the java.util.function
	 * interfaces do not allow.
	 */
	@FunctionalInterface
	interface LoginCall<T>
	{
		T call( LoginManager manager )
			throws Exception;
	}

	/** Runs the call on a pooled connection and commits it. */
	static <T> T logins( LoginCall<T> call )
		throws Exception
	{
		try( Connection con = con() )
		{
			T result = call.call( new CallLoginManager( con ) );
			// Commit runs only if the call returns normally. The connection is closed by
			// try-with-resources in either case.
			con.commit();
			return result;
		}
	}

	static Date date( LocalDate date )
	{
		return TimeUtils.convertLocalDateToSqlDate( date );
	}

	@Test
	public void passwordAndAliases()
		throws Exception
	{
		int contractId = create( TestServer.admin( ContractService.class ), "auth-lm1" );
		// Both logins start five days ago with no end date, so both are valid today.
		TestServer.sql( "INSERT INTO user_login_1 (id, login, pswd, cid, date1) VALUES (21, 6001, 'old', ?, ?), (22, 6002, 'other', ?, ?)",
						contractId, LocalDate.now().minusDays( 5 ), contractId, LocalDate.now().minusDays( 5 ) );

		logins( m -> {
			m.updatePassword( 21, "new6001", 1 );
			// Id 99 matches no login. The log query below shows that it leaves no row.
			m.updatePassword( 99, "nobody", 1 );
			// A TreeSet keeps the aliases sorted. getLoginAliases later prints them as [ sid,
			// sidorov ].
			m.updateAliases( 21, new TreeSet<>( Set.of( "sidorov", "sid" ) ) );
			return null;
		} );
		ModuleAuth auth = new ModuleAuthImpl();
		assertEquals( contractId + " auth-lm1 new6001", user( find( auth, "6001", 1, 0 ) ) );
		assertEquals( contractId + " auth-lm1 new6001", user( find( auth, "sidorov", 1, 0 ) ) );
		// The other login keeps its own password, so the update touched login 21 alone.
		assertEquals( contractId + " auth-lm1 other", user( find( auth, "6002", 1, 0 ) ) );
		// the change of the existing login only is logged
		assertEquals( List.of( List.of( 1, 1, 21 ) ), TestServer.query( "SELECT uid, mid, lid FROM log_login_pswd WHERE lid IN (21, 99)" ) );
		assertEquals( "6001[ sid, sidorov ]", logins( m -> m.getLoginTitle( 21 ) + m.getLoginAliases( 21 ) ) );
		// An unknown id yields an empty title.
		assertEquals( "", logins( m -> m.getLoginTitle( 99 ) ) );

		// new aliases replace the old ones
		logins( m -> {
			m.updateAliases( 21, Set.of( "sid2" ) );
			return null;
		} );
		// The old alias no longer finds the login, so updateAliases replaced the set rather than
		// adding to it.
		assertNull( find( auth, "sidorov", 1, 0 ) );
		assertEquals( contractId + " auth-lm1 new6001", user( find( auth, "sid2", 1, 0 ) ) );
	}

	@Test
	public void conflicts()
		throws Exception
	{
		int contractId = create( TestServer.admin( ContractService.class ), "auth-lm2" );
		// A fixed day keeps the periods predictable: login 31 runs from 1 March to 1 April 2024.
		LocalDate day = LocalDate.of( 2024, 3, 1 );
		TestServer.sql( "INSERT INTO user_login_1 (id, login, pswd, cid, date1, date2) VALUES (31, 6101, '', ?, ?, ?)",
						contractId, day, day.plusMonths( 1 ) );
		TestServer.sql( "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (31, 'Kuznetsov')" );

		// the same number in an overlapping period, open or closed
		assertEquals( "Конфликт логина , договор auth-lm2",
					  logins( m -> m.checkLogin( new Login().setLogin( 6101 ).setDate1( date( day.plusDays( 10 ) ) ) ) ) );
		// This period ends on 1 March, the day login 31 starts, and that shared day is enough to
		// conflict.
		assertEquals( "Конфликт логина , договор auth-lm2",
					  logins( m -> m.checkLogin( new Login().setLogin( 6101 ).setDate1( date( day.minusMonths( 1 ) ) ).setDate2( date( day ) ) ) ) );
		// another period, another number, the login itself
		assertNull( logins( m -> m.checkLogin( new Login().setLogin( 6101 ).setDate1( date( day.plusMonths( 1 ).plusDays( 1 ) ) ) ) ) );
		assertNull( logins( m -> m.checkLogin( new Login().setLogin( 6102 ).setDate1( date( day ) ) ) ) );
		// A login with id 31 is not compared against itself.
		assertNull( logins( m -> m.checkLogin( new Login().setId( 31 ).setLogin( 6101 ).setDate1( date( day ) ) ) ) );

		// an alias in any case
		assertEquals( "Конфликт алиаса \"kuznetsov\" , договор auth-lm2",
					  logins( m -> m.checkAliases( new Login().setDate1( date( day ) ), new TreeSet<>( Set.of( "free", "kuznetsov" ) ) ) ) );
		// Two months after 1 March lies outside login 31's period, so its alias is free again.
		assertNull( logins( m -> m.checkAliases( new Login().setDate1( date( day.plusMonths( 2 ) ) ), new TreeSet<>( Set.of( "kuznetsov" ) ) ) ) );
		assertNull( logins( m -> m.checkAliases( new Login().setId( 31 ).setDate1( date( day ) ), new TreeSet<>( Set.of( "kuznetsov" ) ) ) ) );
	}
}
