/*
 * Decides whether a contract may lower its limit now, returns the limit parameters that apply to
 * it, and stores the contract's limit-management mode. Parameter sets come from numbered setup
 * keys contract.limit.N, and a Conf config object holds the list built from them.
 * getContractLimitParameters picks the first set whose label ids share any id with the contract's
 * labels, then checks the stored mode, the expired-reduction counter and the counts of unpaid and
 * partly paid reductions, throwing a BGMessageException at the first check that fails.
 * setLimitManageMode writes the mode row and a log row, and the expired check calls it itself to
 * block the contract.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Проверка возможности понижения лимита, управление возможностью понижения.
 */
public class ContractLimitManager
	extends BGLogger
{
	/**
	 * Status codes of reductions in contract_limit_manage.status; only the first two are queried
	 * here, and VPAY_NOT_PAYOFFED (0) also serves as the default for the three maximum counts in
	 * load.
	 */
	public static final int VPAY_NOT_PAYOFFED = 0;
	public static final int VPAY_PARTIAL_PAYOFFED = 1;
	public static final int VPAY_PAYOFFED = 2;
	public static final int VPAY_EXPIRED = 3;

	/**
	 * Values of contract_limit_manage_mode.mode that block lowering; any other mode, such as 0,
	 * passes the mode check.
	 */
	private static final int MODE_DISABLED = 1;
	private static final int MODE_DISABLED_FOR_EXPIRED = 2;

	/**
	 * Caller-owned connection used for every query; this class never closes it.
	 */
	private Connection con;

	public ContractLimitManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Формирует список настроек лимита из настроечных переменных.
	 * @param setup
	 * @return
	 */
	private final static List<ContractLimitParameters> load( Setup setup )
	{
		// пробегаем последовательно номера начиная с 1, собираем сеты настроек.
		final List<ContractLimitParameters> result = new ArrayList<>();

		// Reads sets for i = 1, 2, 3 and so on, stopping at the first number without label ids, so
		// with keys for 1 and 3 but not 2 only set 1 is loaded; list order is key order, and the
		// first match wins later.
		Set<Integer> contractLabelIds;
		for( int i = 1;; i++ )
		{
			if( ( contractLabelIds = getContractLabelIds( setup, i ) ) == null )
				break;
			final String prefix = "contract.limit." + i;
			// Defaults when a key is absent: all three maximum counts 0, mindays 1, maxdays 10,
			// delaydays 30, mode MODE_DISABLED, minsumm 10, maxsumm 100, minlimit -100.
			result.add( new ContractLimitParameters( contractLabelIds,
													 setup.getInt( prefix + ".maxnotpayoffed", VPAY_NOT_PAYOFFED ),
													 setup.getInt( prefix + ".maxpartialpayoffed", VPAY_NOT_PAYOFFED ),
													 setup.getInt( prefix + ".maxexpiredforblock", VPAY_NOT_PAYOFFED ),
													 setup.getInt( prefix + ".mindays", 1 ), setup.getInt( prefix + ".maxdays", 10 ),
													 setup.getInt( prefix + ".delaydays", 30 ),
													 setup.getInt( prefix + ".mode.default", MODE_DISABLED ),
													 setup.getBigDecimal( prefix + ".minsumm", new BigDecimal( 10 ) ),
													 setup.getBigDecimal( prefix + ".maxsumm", new BigDecimal( 100 ) ),
													 setup.getBigDecimal( prefix + ".minlimit", new BigDecimal( -100 ) ) ) );
		}
		return result;
	}

	/**
	 * Returns the label ids of set n, or null to end loading; a set that still uses the old
	 * .groups key gets an error logged but also yields null, so it and every later set are
	 * skipped.
	 */
	private static Set<Integer> getContractLabelIds( Setup setup, int n )
	{
		final String ids = setup.get( "contract.limit." + n + ".label.ids", null );
		if( ids != null )
		{
			return Utils.toIntegerSet( ids );
		}

		if( setup.get( "contract.limit." + n + ".groups", null ) != null )
		{
			LogManager.getLogger().error( "ВНИМАНИЕ!!! Параметр \"contract.limit." + n + ".groups"
					+ "\" необходимо заменить на \"contract.limit." + n + ".label.ids\"" );
		}
		return null;
	}

	/**
	 * Config object fetched through setup.getConfig with module id 0; its parameter list is built
	 * from the server setup when it is constructed.
	 */
	private static class Conf
		extends Config
	{
		final List<ContractLimitParameters> contractLimitParameters;

		public Conf( int moduleId, ParameterMap moduleSetup, Setup serverSetup )
		{
			super( moduleId, moduleSetup, serverSetup );
			contractLimitParameters = ContractLimitManager.load( serverSetup );
		}
	}

	/**
	 * Возвращает параметры управления лимитом для указанного договора.
	 * @param setup
	 * @param contract
	 * @return
	 * @throws BGException
	 */
	public ContractLimitParameters getContractLimitParameters( final Setup setup, final Contract contract )
		throws BGException
	{
		return getContractLimitParameters( setup, contract.getId() );
	}

	/**
	 * Возвращает параметры управления лимитом для указанного договора.
	 * @param setup
	 * @param contractId
	 * @return
	 * @throws BGException
	 */
	public ContractLimitParameters getContractLimitParameters( final Setup setup, final int contractId )
		throws BGException
	{
		List<ContractLimitParameters> contractLimitParameters =
				setup.getConfig( 0, Conf.class ).contractLimitParameters;

		// Falls back to reading the list straight from the given setup.
		if( contractLimitParameters == null )
		{
			contractLimitParameters = ContractLimitManager.load( setup );
		}

		try
		{
			// список меток договора
			final ContractLabelDao contractLabelManager = new ContractLabelDao( con );
			final List<Integer> contractLabelIds = contractLabelManager.getContractLabelIds( contractId );

			if( getLogger().isDebugEnabled() )
			{
				getLogger().debug( "contractLimitParameters.size() = {}", contractLimitParameters.size() );
				getLogger().debug( "contractId: {}; contractLabelIds: {}", contractId, Utils.toString( contractLabelIds ) );
			}

			// поиск подходящей конфигурации на основе меток договора (которые уже назначены для данного договора)
			ContractLimitParameters l;
			// Searches until the iterator runs out, which throws. Example: set 1 has labels {5,
			// 7}, set 2 has {3}, contract labels are [3, 7]; set 1 shares 7 and wins. A set with
			// no label ids never matches.
			for( Iterator<ContractLimitParameters> it = contractLimitParameters.iterator();; )
			{
				if( !it.hasNext() )
				{
					throw new BGMessageException( "Возможность понижения лимита заблокирована (не найдена подходящая конфигурация) [contractLabelIds="
							+ Utils.toString( contractLabelIds ) + "]", "contractLimitManage.disabled" );
				}

				l = it.next();
				getLogger().debug( "contractLimitParameters.getContractLabelIds() = {}", Utils.toString( l.getContractLabelIds() ) );

				//получить первую подходящую конфигурацию
				if( l.getContractLabelIds().stream().anyMatch( a -> contractLabelIds.contains( a ) ) )
					break;
			}

			// With no mode row the set's default mode applies and the counter stays 0; with
			// several rows the last one read wins.
			int mode = l.getDefaultMode();
			int cnt = 0;

			String query = "SELECT mode, cnt FROM contract_limit_manage_mode WHERE cid=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, contractId );

				try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
					{
						mode = rs.getInt( 1 );
						cnt = rs.getInt( 2 );
					}
				}
			}

			// если управление заблокировано
			switch( mode )
			{
				// блок
				case MODE_DISABLED:
					// MODE_DISABLED blocks outright, and since it is the default for mode.default,
					// a contract with no stored row is blocked unless the matched set gives
					// another default.
					throw new BGMessageException( "Возможность понижения лимита заблокирована в договоре", "contractLimitManage.disabled" );

				// блок из-за кол-ва просроченных
				case MODE_DISABLED_FOR_EXPIRED:
					// The expired check below throws the same key and text; after it stores
					// MODE_DISABLED_FOR_EXPIRED (with user id 0), later calls stop here instead.
					// That check runs only when maxexpiredforblock is above 0, e.g. 3 with cnt 3
					// blocks.
					throw new BGMessageException(
									setup.get( "limit.max.nopayed.msg",
											"Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована" ),
									"contractLimitManage.disabledForExpired" );
			}

			//проверка количества просроченных
			if( ( l.getMaxExpiredForBlock() > 0 ) && ( l.getMaxExpiredForBlock() <= cnt ) )
			{
				// блокировка управления из-за просроченных
				setLimitManageMode( 0, contractId, MODE_DISABLED_FOR_EXPIRED );

				// запрет на понижение
				throw new BGMessageException(
						setup.get( "limit.max.nopayed.msg",
								"Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована" ),
						"contractLimitManage.disabledForExpired" );
			}

			// Both counts come from one statement, run again after rebinding the status parameter.
			int notPayoffed = 0; // кол-во не погашенных понижений
			int partialPayoffed = 0; // кол-во частично погашенных понижений

			// получить кол-во не погашенных и частично погашенных понижений договора
			try( PreparedStatement ps =
					con.prepareStatement( "SELECT COUNT(id) FROM contract_limit_manage WHERE cid=? AND status=?" ) )
			{
				ps.setInt( 1, contractId );
				ps.setInt( 2, VPAY_NOT_PAYOFFED );

				try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
					{
						notPayoffed = rs.getInt( 1 );
					}
				}

				// частично погашенные
				ps.setInt( 2, VPAY_PARTIAL_PAYOFFED );

				try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
					{
						partialPayoffed = rs.getInt( 1 );
					}
				}
			}

			// Strict comparison: max 2 allows up to 2 existing reductions. With the default 0, a
			// single unpaid reduction (0 < 1) blocks lowering.
			if( l.getMaxNotPayoffed() < notPayoffed
					|| l.getMaxPartialPayoffed() < partialPayoffed )
			{
				throw new BGMessageException(
								setup.get( "limit.max.current.msg",
										"Вы не можете в данный момент понизить лимит. Превышено максимальное количество не погашенных и/или частично погашенных понижений" ),
								"contractLimitManage.limited" );
			}

			// Reached only after every check passes.
			return l;
		}
		catch( SQLException e )
		{
			// Only SQL errors are wrapped here; the BGMessageException refusals pass through
			// unchanged.
			throw new BGException( e );
		}
	}

	/**
	 * Updates the contract's mode row and resets its counter; when no row matched, inserts one
	 * (MySQL INSERT … SET form, cnt left to the table default); then appends a log row.
	 */
	public void setLimitManageMode( int userId, int contractId, int mode )
		throws BGException
	{
		boolean update = false;

		//обновляем запись
		String query = "UPDATE contract_limit_manage_mode SET mode=?, cnt=? WHERE cid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, mode );
			ps.setInt( 2, 0 );				//сброс счетчика
			ps.setInt( 3, contractId );

			update = ps.executeUpdate() > 0;
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}

		if( !update )
		{
			//добавляем запись если не было найдено ни одной в базе
			query = "INSERT INTO contract_limit_manage_mode SET cid=?, mode=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, contractId );
				ps.setInt( 2, mode );

				ps.executeUpdate();
			}
			catch( SQLException ex )
			{
				throw new BGException( ex );
			}
		}

		// логгируем действие
		query = "INSERT INTO log_contract_limit_manage_mode VALUES ( now(), ?, ?, ? )";
		// Binds values positionally as (time, user id, mode, contract id), so it depends on the
		// log table's column order.
		try
		{
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, userId );
				ps.setInt( 2, mode );
				ps.setInt( 3, contractId );

				ps.executeUpdate();
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}
}
