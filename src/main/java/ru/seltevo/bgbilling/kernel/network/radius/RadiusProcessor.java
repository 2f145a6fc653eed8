package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.call.bean.Login;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Обработчик запросов RADIUS модуля: запрос доступа (Access-Request) NAS модуля проходит
 * аутентификацию и авторизацию наследника, каждый на своём соединении из пула, зафиксированном
 * после обработки; на запрос состояния (Status-Server) отвечает отчёт {@link #getStatus()}, по
 * атрибуту Reply-Message на строку. C и N - соединение и тип NAS модуля, P - тип данных сессии.
 */
public abstract class RadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P>
	extends BGLogger
{
	protected final Setup setup;

	protected final String module;

	protected final int moduleId;

	protected final NasList<C, N> nasList;

	/**
	 * Номер последнего принятого запроса; по номеру запрос находится в журнале.
	 */
	private final AtomicInteger requestCount = new AtomicInteger();

	public RadiusProcessor( Setup setup, String module, int moduleId, NasList<C, N> nasList )
		throws BGException
	{
		this.setup = setup;
		this.module = module;
		this.moduleId = moduleId;
		this.nasList = nasList;
	}

	public NasList<C, N> getNasList()
	{
		return nasList;
	}

	/**
	 * Число принятых запросов.
	 */
	public int getRequestCount()
	{
		return requestCount.get();
	}

	/**
	 * Ответ на запрос request от NAS nas, принятый приёмником worker; null - запрос без ответа.
	 */
	public RadiusPacket process( RadiusListenerWorker<N> worker, N nas, RadiusPacket request )
	{
		// Numbers start at 1 and every request takes one, including unprocessed codes, so
		// getRequestCount equals the last number.
		int logRecordId = requestCount.incrementAndGet();
		RadiusPacket response = null;
		switch( request.getCode() )
		{
			case RadiusPacket.ACCESS_REQUEST ->
			{
				// The response starts as Access-Reject, so a failure before a decision denies
				// access.
				response = request.newResponse( RadiusPacket.ACCESS_REJECT );
				// Attribute 1 is User-Name (RFC 2865).
				RadiusSession<N, P> session = new RadiusSession<>( request.getStringAttribute( -1, 1, null ) );
				// Each Access-Request gets its own pooled connection, always closed in finally.
				Connection con = setup.getDBConnectionFromPool();
				try
				{
					ConnectionSet connectionSet = new ConnectionSet( con );
					accessRequestImpl( worker, nas, request, response, new Date(), session, logRecordId, connectionSet );
					// Commit only after the request was handled without an exception.
					connectionSet.commit();
				}
				catch( Exception e )
				{
					// то, что не удалось зафиксировать, не даёт доступа
					logError( "Request #" + logRecordId, e );
					// Forced back to reject, since accessRequestImpl may have set Accept before
					// the failure.
					response.setCode( RadiusPacket.ACCESS_REJECT );
					rollback( con );
				}
				finally
				{
					ServerUtils.closeConnection( con );
				}
				// Logged after the connection is closed, with the final response code.
				getLogger().info( "Request #{} from NAS {}: user {}, code {}, error {}", logRecordId, nas.getId(), session.userName, response.getCode(),
								  session.errorCode );
			}
			case RadiusPacket.STATUS_SERVER ->
			{
				// Status-Server is answered with an Access-Accept code, one Reply-Message (type
				// 18) per non-blank status line. An empty status gives an answer with no
				// attributes.
				response = request.newResponse( RadiusPacket.ACCESS_ACCEPT );
				for( String line : getStatus().split( "\n" ) )
				{
					if( !line.isBlank() )
					{
						response.addStringAttribute( -1, 18, line );
					}
				}
			}
			// Other codes leave the response null, so the worker sends nothing.
			default -> getLogger().warn( "Request #{} from NAS {}: code {} is not processed", logRecordId, nas.getId(), request.getCode() );
		}
		return response;
	}

	private void rollback( Connection con )
	{
		try
		{
			con.rollback();
		}
		catch( SQLException e )
		{
			// A failed rollback is only logged; the connection is still closed.
			logError( e );
		}
	}

	/**
	 * Обработка запроса доступа: Access-Accept, если аутентификация не дала ошибки, иначе
	 * Access-Reject.
	 */
	protected void accessRequestImpl( final RadiusListenerWorker<N> req, final N nas, final RadiusPacket request, final RadiusPacket response,
									  final Date contextId, RadiusSession<N, P> radiusSession, int logRecordId, final ConnectionSet connectionSet )
	{
		int errorCode = authentication( req, nas, radiusSession, request, response, connectionSet, logRecordId );
		// Any non-zero error code rejects.
		response.setCode( errorCode == 0 ? RadiusPacket.ACCESS_ACCEPT : RadiusPacket.ACCESS_REJECT );
	}

	/**
	 * Аутентификация запроса: код ошибки, 0 - доступ разрешён.
	 */
	protected abstract int authentication( final RadiusListenerWorker<?> req, final N nas, final RadiusSession<N, P> session, final RadiusPacket request,
										   final RadiusPacket response, final ConnectionSet connectionSet, final int logRecordId );

	/**
	 * Авторизация логина login договора contract, прошедшего аутентификацию: код ошибки, 0 -
	 * доступ разрешён.
	 */
	protected abstract int authorization( final RadiusListenerWorker<?> req, final N nas, final RadiusSession<N, P> session, final RadiusPacket request,
										  final RadiusPacket response, final ConnectionSet connectionSet, final int logRecordId, final Contract contract,
										  final Login login, final String userName );

	/**
	 * Отчёт о состоянии обработчика, строки через "\n".
	 */
	public abstract String getStatus();
}
