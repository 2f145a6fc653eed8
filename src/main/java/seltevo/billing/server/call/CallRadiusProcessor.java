/*
 * RADIUS processor for a login module: it resolves the user name of a request to a login row valid
 * today, creates card logins on demand, and authorizes a session by checking the contract's
 * services. The base AbstractRadiusProcessor calls these hooks. Every query uses per-module tables
 * whose names end in moduleId. SQL errors are logged and turned into a null login instead of being
 * thrown.
 */
package seltevo.billing.server.call;

import seltevo.billing.server.call.bean.Login;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.network.radius.AbstractRadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAuthenticationEvent;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.card.server.bean.Card;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Обработчик запросов RADIUS модуля логинов: логин ищется по номеру или алиасу среди логинов,
 * действующих сегодня (таблицы user_login_модуль и user_alias_модуль); логин карты - номер карты
 * у договора, созданного по ней, с её PIN-кодом в пароле. Авторизация с настройкой check.service
 * требует, чтобы у договора были открыты все используемые услуги модуля.
 */
public class CallRadiusProcessor
	extends AbstractRadiusProcessor<NasConnection<?>, Nas<NasConnection<?>, Object, Object>, Object>
{
	/**
	 * Код ошибки: у договора закрыта услуга модуля.
	 */
	public static final int ERROR_SERVICE = 5;

	public CallRadiusProcessor( Setup setup, String module, int moduleId )
		throws BGException
	{
		// The NAS list is built for this module's id, with the Nas constructor reference passed as
		// the way to create each entry.
		super( setup, module, moduleId, new NasList<>( setup, moduleId, Nas::new ) );
	}

	@Override
	protected Login getLogin( Nas<NasConnection<?>, Object, Object> nas, RadiusPacket req, RadiusPacket res, Connection con, String userName )
	{
		// Appended to both lookups: a NULL date1 or date2 leaves that end of the period open, and
		// LIMIT 1 keeps only the first matching row. CURDATE is the database server's date, not
		// the JVM's.
		String period = " AND (login.date1 IS NULL OR login.date1<=CURDATE()) AND (login.date2 IS NULL OR login.date2>=CURDATE()) LIMIT 1";
		try
		{
			Login login = null;
			// A name such as 100234 is tried first as a login number; only a positive parse result
			// leads to that query, and any other name goes straight to the alias lookup.
			long number = Utils.parseLong( userName );
			if( number > 0 )
			{
				login = getLogin( con, "SELECT login.* FROM user_login_" + moduleId + " AS login WHERE login.login=?" + period, number );
			}
			// The alias lookup also runs when a numeric name matched no login row, so a numeric
			// alias can still be found.
			if( login == null && userName != null )
			{
				login = getLogin( con, "SELECT login.* FROM user_alias_" + moduleId + " AS alias INNER JOIN user_login_" + moduleId
									   + " AS login ON alias.login_id=login.id WHERE alias.login_alias=?" + period, userName );
			}
			return login;
		}
		catch( SQLException e )
		{
			logError( e );
			return null;
		}
	}

	/**
	 * Логин карты card у договора contractId; если его ещё нет, он создаётся с сегодняшнего дня с
	 * PIN-кодом карты в пароле.
	 */
	@Override
	protected Login getLogin( Connection con, int contractId, Card card )
	{
		try
		{
			// Matches both the contract and the card code, so the same card code under another
			// contract does not count.
			Login login = getLogin( con, "SELECT * FROM user_login_" + moduleId + " WHERE cid=? AND login=?", contractId, card.getCardCode() );
			if( login == null )
			{
				// The new login is active (status 1) from today, with the card's PIN as its
				// password; date2 is not set by this insert.
				try( PreparedStatement ps = con.prepareStatement( "INSERT INTO user_login_" + moduleId + " (cid, login, pswd, status, date1) VALUES (?, ?, ?, 1, CURDATE())",
																  Statement.RETURN_GENERATED_KEYS ) )
				{
					ps.setInt( 1, contractId );
					ps.setLong( 2, card.getCardCode() );
					ps.setString( 3, card.getCardPinCode() );
					ps.executeUpdate();
					// Built from the inserted values instead of being read back; the login number
					// and dates stay unset in the returned object.
					login = new Login().setId( ServerUtils.lastInsertId( ps ) ).setContractId( contractId ).setPswd( card.getCardPinCode() ).setStatus( true );
				}
			}
			return login;
		}
		catch( SQLException e )
		{
			logError( e );
			return null;
		}
	}

	private Login getLogin( Connection con, String query, Object... params )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				// JDBC parameters are numbered from 1, hence i + 1; setObject lets one helper bind
				// both long login numbers and string aliases.
				ps.setObject( i + 1, params[i] );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				if( !rs.next() )
				{
					return null;
				}
				// Only id, cid, pswd and status are copied from the row; the login number and
				// dates keep their defaults.
				Login login = new Login()
					.setContractId( rs.getInt( "cid" ) )
					.setPswd( rs.getString( "pswd" ) )
					.setStatus( rs.getBoolean( "status" ) );
				login.setId( rs.getInt( "id" ) );
				return login;
			}
		}
	}

	@Override
	protected int authorization( RadiusListenerWorker<?> req, Nas<NasConnection<?>, Object, Object> nas, RadiusSession<Nas<NasConnection<?>, Object, Object>, Object> session,
								 RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId, Contract contract,
								 Login login, String userName )
	{
		// A set, so a service listed twice for the module is passed to checkService once.
		Set<Integer> serviceIds = new HashSet<>();
		for( Service service : ModuleCache.getInstance().getModuleUsedServicesList( moduleId ) )
		{
			serviceIds.add( service.getId() );
		}
		// 0 lets the session through; a failed check yields ERROR_SERVICE.
		return checkService( connectionSet.getConnection(), contract.getId(), serviceIds ) ? 0 : ERROR_SERVICE;
	}

	@Override
	protected LocalEvent newRadiusAuthenticationEvent( RadiusPacket request, RadiusPacket response, RadiusSession<Nas<NasConnection<?>, Object, Object>, Object> session,
													   int logRecordId )
	{
		// Takes the contract, user name and error code recorded on the session.
		return new RadiusAuthenticationEvent( moduleId, session.contract.getId(), session.userName, session.errorCode, logRecordId );
	}

	/**
	 * Модуль, число NAS и принятых запросов, затем общие данные (время работы, память, кэш деревьев
	 * тарифов, пул соединений).
	 */
	@Override
	public String getStatus()
	{
		StringBuilder report = new StringBuilder();
		// For example, module call with id 7, 3 NAS and 120 requests starts the report as "Модуль
		// call (7): NAS 3, запросов 120".
		report.append( "Модуль " ).append( module ).append( " (" ).append( moduleId ).append( "): NAS " ).append( nasList.size() )
			.append( ", запросов " ).append( getRequestCount() );
		addCommonStatusData( report );
		return report.toString();
	}
}
