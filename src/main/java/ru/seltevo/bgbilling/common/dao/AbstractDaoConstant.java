package ru.seltevo.bgbilling.common.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

/**
 * База DAO таблицы с постоянным именем на соединении вызывающего; фиксацию и закрытие соединения
 * выполняет вызывающий. Для модуля с кодом больше 0 к имени таблицы добавляется "_код", например
 * range_map_3. Здесь же общие построители запросов для записей с кодом (колонка id).
 */
public abstract class AbstractDaoConstant
	extends BGLogger
{
	protected final Connection con;

	protected String tableName;

	/**
	 * Модуль таблицы; 0 - ядро.
	 */
	protected final int moduleId;

	/**
	 * DAO, который сам называет свои таблицы в запросах.
	 */
	protected AbstractDaoConstant( Connection con )
	{
		this( con, null, 0 );
	}

	protected AbstractDaoConstant( Connection con, String tableName, int moduleId )
	{
		this.con = con;
		this.moduleId = moduleId;
		// The suffix is added only to a named table of a module above 0. For example, "range_map"
		// with module 3 becomes range_map_3, while module 0 keeps the name.
		this.tableName = tableName != null && moduleId > 0 ? tableName + "_" + moduleId : tableName;
	}

	/**
	 * "UPDATE таблица" для изменения записи или "INSERT INTO таблица" для новой.
	 */
	protected String sqlCommandAndTable( boolean update )
	{
		return ( update ? "UPDATE " : "INSERT INTO " ) + tableName;
	}

	/**
	 * " WHERE id=?" для изменения записи, пустая строка для новой.
	 */
	protected String sqlWhereId( boolean update )
	{
		return update ? " WHERE id=?" : "";
	}

	/**
	 * Запрос записи bean: UPDATE по коду, если код больше 0, иначе INSERT; querySet - список
	 * "колонка=?, ..." после SET. Параметры querySet заполняет вызывающий, затем передаёт следующий
	 * индекс в {@link #executeUpdate(Id, int, PreparedStatement)}.
	 */
	protected PreparedStatement prepareStatement( Id bean, String querySet )
		throws SQLException
	{
		// An id above 0 means an existing row; 0 or a negative id inserts a new one.
		boolean update = bean.getId() > 0;
		// Generated keys are requested even for UPDATE, so one statement shape serves both paths.
		// executeUpdate reads them only after an insert.
		return con.prepareStatement( sqlCommandAndTable( update ) + " SET " + querySet + sqlWhereId( update ),
									 Statement.RETURN_GENERATED_KEYS );
	}

	/**
	 * Выполняет запрос записи bean: при изменении подставляет код в параметр index, при вставке
	 * записывает в bean полученный код новой записи.
	 */
	protected void executeUpdate( Id bean, int index, PreparedStatement ps )
		throws SQLException
	{
		if( bean.getId() > 0 )
		{
			// The id binds after the SET parameters, so index must be one past the last of them.
			ps.setInt( index, bean.getId() );
			ps.executeUpdate();
		}
		else
		{
			ps.executeUpdate();
			// The new key must be read from this same statement right after execution.
			bean.setId( ServerUtils.lastInsertId( ps ) );
		}
	}

	/**
	 * Условие " AND колонка>=? AND колонка<?" для дней периода включительно (параметры заполняет
	 * {@link #psSetPeriod(PreparedStatement, int, Period)}); открытая граница не даёт условия.
	 */
	protected String queryPeriod( Period period, String column )
	{
		StringBuilder result = new StringBuilder();
		if( period != null && period.getDateFrom() != null )
		{
			result.append( " AND " ).append( column ).append( ">=?" );
		}
		if( period != null && period.getDateTo() != null )
		{
			// The upper bound is exclusive and is bound to the day after dateTo, so the whole last
			// day matches.
			result.append( " AND " ).append( column ).append( "<?" );
		}
		return result.toString();
	}

	/**
	 * Заполняет параметры условия {@link #queryPeriod(Period, String)} начиная с index: начало
	 * периода и день после его конца.
	 *
	 * @return индекс следующего параметра
	 */
	protected int psSetPeriod( PreparedStatement ps, int index, Period period )
		throws SQLException
	{
		// The order and null checks must match queryPeriod exactly, or the parameters shift.
		if( period != null && period.getDateFrom() != null )
		{
			ps.setDate( index++, TimeUtils.convertLocalDateToSqlDate( period.getLocalDateFrom() ) );
		}
		if( period != null && period.getDateTo() != null )
		{
			// For example, a period ending on 31 March binds 1 April and matches rows up to the
			// end of 31 March.
			LocalDate dayAfter = period.getLocalDateTo().plusDays( 1 );
			ps.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dayAfter ) );
		}
		return index;
	}

	/**
	 * " ORDER BY ..." по ключам сортировки клиента: ключ "поле" или "поле desc" переводится в
	 * колонку через fields; ключи, которых нет в fields, пропускаются. Без ключей - пустая строка.
	 */
	protected String getSQLOrder( String[] sort, Map<String, String> fields )
	{
		StringBuilder result = new StringBuilder();
		if( sort != null )
		{
			for( String item : sort )
			{
				// Blank keys are skipped. Only a second word "desc", in any case, reverses the
				// order; anything else sorts ascending.
				if( Utils.isBlankString( item ) )
				{
					continue;
				}
				String[] parts = item.trim().split( "\\s+" );
				// Only mapped column names reach the SQL text. For example, {"name desc"} with
				// name→c.title gives " ORDER BY c.title DESC".
				String column = fields.get( parts[0] );
				if( column == null )
				{
					continue;
				}
				result.append( result.length() == 0 ? " ORDER BY " : ", " ).append( column );
				if( parts.length > 1 && "desc".equalsIgnoreCase( parts[1] ) )
				{
					result.append( " DESC" );
				}
			}
		}
		return result.toString();
	}

	/**
	 * "SELECT * FROM таблица [WHERE where] [ORDER BY order]"; пустые where и order пропускаются.
	 */
	protected String sqlSelect( String where, String order )
	{
		// where and order go in as SQL text; values belong in ? parameters.
		return "SELECT * FROM " + tableName + ( Utils.isBlankString( where ) ? "" : " WHERE " + where )
			   + ( Utils.isBlankString( order ) ? "" : " ORDER BY " + order );
	}

	/**
	 * Число записей таблицы, у которых колонка column равна id.
	 */
	protected int getEntityCount( int id, String column )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + tableName + " WHERE " + column + "=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				// Returns 0 when no row comes back.
				return rs.next() ? rs.getInt( 1 ) : 0;
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Ошибка БД для вызывающего: выбрасывает её как {@link BGException}.
	 */
	protected void processException( SQLException e )
		throws BGException
	{
		// Always throws, keeping the SQLException as the cause.
		throw new BGException( e );
	}

	/**
	 * Заполняет параметры запроса значениями params по порядку, начиная с первого.
	 */
	protected static void psSetParams( PreparedStatement ps, Object... params )
		throws SQLException
	{
		// JDBC parameters are 1-based. For example, ("a", 5) binds "a" to 1 and 5 to 2.
		int index = 1;
		for( Object param : params )
		{
			ps.setObject( index++, param );
		}
	}
}
