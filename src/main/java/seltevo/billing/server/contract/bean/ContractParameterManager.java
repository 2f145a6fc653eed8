package seltevo.billing.server.contract.bean;

import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;

/**
 * Значения параметров договоров в таблицах contract_parameter_type_*: чтение, копирование между
 * договорами, мультисписки и история изменений.
 * <p>
 * Тип параметра - колонка pt таблицы contract_parameters_pref: 1 - строка, 3 - e-mail, 6 - дата,
 * 8 - договор, 9 - телефон, 11 - мультисписок (и другие). История изменений параметра с флагом
 * истории (бит 1 колонки flags) пишется в таблицу типа с окончанием _log (cid, pid, dt, uid, val;
 * val NULL - значение удалено).
 */
public class ContractParameterManager
	implements AutoCloseable
{
	/**
	 * Таблицы значений параметров договора; строки копирует {@link #copyContractParams(String, Map)}.
	 */
	public static final List<String> VALUE_TABLES = List.of(
		"contract_parameter_type_1",
		"contract_parameter_type_2",
		"contract_parameter_type_3",
		"contract_parameter_type_5",
		"contract_parameter_type_6",
		"contract_parameter_type_7",
		"contract_parameter_type_8",
		"contract_parameter_type_phone_item",
		"contract_parameter_type_multilist_item" );

	/**
	 * Коды параметров с флагом истории; null - не загружены.
	 */
	private static volatile Set<Integer> parametersHistorySet;

	private final Connection con;

	public ContractParameterManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Сбрасывает закешированные флаги истории параметров; вызывается после изменения параметров.
	 */
	public static void resetParametersHistoryMap()
	{
		// The next isHistory call reloads the flags from the database.
		parametersHistorySet = null;
	}

	private boolean isHistory( int parameterId )
		throws SQLException
	{
		// The volatile field is read once, so a concurrent reset cannot turn the local set to null
		// between the check and contains. Two threads may both load it, and the later assignment
		// wins.
		Set<Integer> set = parametersHistorySet;
		if( set == null )
		{
			set = new HashSet<>();
			try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract_parameters_pref WHERE flags & 1 > 0" );
				 ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					set.add( rs.getInt( 1 ) );
				}
			}
			// The set is published only once it is filled, so other threads never see a partial
			// set.
			parametersHistorySet = set;
		}
		return set.contains( parameterId );
	}

	/**
	 * Тип параметра (pt) или 0, если параметра нет.
	 */
	private int getParameterType( int parameterId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT pt FROM contract_parameters_pref WHERE id=?" ) )
		{
			ps.setInt( 1, parameterId );
			try( ResultSet rs = ps.executeQuery() )
			{
				// 0 matches no case in getTextlikeParam or getLogTable, so an unknown parameter
				// yields null there.
				return rs.next() ? rs.getInt( 1 ) : 0;
			}
		}
	}

	/**
	 * Значение строкового параметра, параметра e-mail (адреса одной строкой) или телефона (номера
	 * через запятую); null, если значения нет или параметр другого типа.
	 */
	public String getTextlikeParam( int contractId, int parameterId )
		throws SQLException
	{
		String query;
		switch( getParameterType( parameterId ) )
		{
			case 1:
				query = "SELECT val FROM contract_parameter_type_1 WHERE cid=? AND pid=?";
				break;
			case 3:
				query = "SELECT email FROM contract_parameter_type_3 WHERE cid=? AND pid=?";
				break;
			case 9:
				query = "SELECT phone FROM contract_parameter_type_phone_item WHERE cid=? AND pid=? ORDER BY n";
				break;
			default:
				return null;
		}

		List<String> values = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, parameterId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					values.add( rs.getString( 1 ) );
				}
			}
		}
		// Null only when no row exists. A stored empty string comes back as an empty string.
		return values.isEmpty() ? null : String.join( ", ", values );
	}

	/**
	 * Запись истории изменения параметра.
	 */
	public static class ParameterHistoryItem
	{
		private final String user;
		private final Date date;
		private final String value;

		public ParameterHistoryItem( String user, Date date, String value )
		{
			this.user = user;
			this.date = date;
			this.value = value;
		}

		/**
		 * Имя пользователя, изменившего значение (код, если пользователя нет).
		 */
		public String getUser()
		{
			return user;
		}

		public Date getDate()
		{
			return date;
		}

		/**
		 * Значение после изменения; null - значение удалено.
		 */
		public String getValue()
		{
			return value;
		}
	}

	/**
	 * История изменений параметра договора по времени; пустая для типов без истории.
	 */
	public List<ParameterHistoryItem> getParameterHistory( int contractId, int parameterId )
		throws SQLException
	{
		List<ParameterHistoryItem> result = new ArrayList<>();
		// The table name is concatenated into the SQL. It is always one of getLogTable's fixed
		// names, never caller text.
		String table = getLogTable( getParameterType( parameterId ) );
		if( table == null )
		{
			return result;
		}

		// LEFT JOIN keeps entries whose uid has no user row. For those, the uid itself is shown as
		// the user.
		String query = "SELECT l.uid, l.dt, l.val, u.name FROM " + table + " AS l"
			+ " LEFT JOIN user AS u ON u.id=l.uid"
			+ " WHERE l.cid=? AND l.pid=? ORDER BY l.dt";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, parameterId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					String user = rs.getString( 4 ) != null ? rs.getString( 4 ) : String.valueOf( rs.getInt( 1 ) );
					result.add( new ParameterHistoryItem( user, rs.getTimestamp( 2 ), rs.getString( 3 ) ) );
				}
			}
		}
		return result;
	}

	/**
	 * Удаляет историю изменений параметра договора.
	 *
	 * @return число удалённых записей истории
	 */
	public int clearParameterHistory( int contractId, int parameterId )
		throws SQLException
	{
		String table = getLogTable( getParameterType( parameterId ) );
		if( table == null )
		{
			return 0;
		}
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE cid=? AND pid=?" ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, parameterId );
			return ps.executeUpdate();
		}
	}

	/**
	 * Таблица истории для типа параметра или null, если у типа нет истории.
	 */
	private static String getLogTable( int parameterType )
	{
		switch( parameterType )
		{
			case 1:
			case 3:
			case 6:
			case 8:
				return "contract_parameter_type_" + parameterType + "_log";
			case 9:
				return "contract_parameter_type_phone_log";
			case 11:
				return "contract_parameter_type_multilist_log";
			default:
				return null;
		}
	}

	/**
	 * Значения параметров договора строками по кодам параметров; параметров без значения в ответе
	 * нет.
	 */
	public Map<Integer, String> getValuesForPids( List<Integer> parameterIds, int contractId )
		throws Exception
	{
		try( ContractDao contractDao = new ContractDao( con, 0 ) )
		{
			return contractDao.getContractParameterValuesForParameterIds( contractId, new HashSet<>( parameterIds ) );
		}
	}

	/**
	 * Копирует строки значений параметров, отобранные условием where, во всех таблицах значений.
	 * В копии колонки из valuesPairs получают заданные значения, например cid - код другого
	 * договора.
	 *
	 * @param where условие отбора строк, например "cid=5 AND pid IN (1,2)"
	 */
	public void copyContractParams( String where, Map<String, ColumnValue> valuesPairs )
		throws SQLException
	{
		// Every table is copied with the same where and replacements. So where may use only
		// columns all value tables share, such as cid and pid.
		TableCopier copier = new TableCopier( con );
		for( String table : VALUE_TABLES )
		{
			copier.copyRecord( table, where, valuesPairs );
		}
	}

	/**
	 * Значения параметров-мультисписков договора по кодам параметров; параметров без значений в
	 * ответе нет.
	 */
	public Map<Integer, MultiListParamValues> getMultiListParamValueMap( int contractId, Set<Integer> parameterIds )
		throws SQLException
	{
		Map<Integer, MultiListParamValues> result = new HashMap<>();
		// An empty set would produce "IN ()", which SQL rejects.
		if( parameterIds.isEmpty() )
		{
			return result;
		}

		String query = "SELECT pid, val FROM contract_parameter_type_multilist_item WHERE cid=? AND pid IN ("
			+ ",?".repeat( parameterIds.size() ).substring( 1 ) + ") ORDER BY pid, val";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			// Placeholder 1 is the contract. The codes follow in the set's iteration order, which
			// IN does not care about.
			int index = 1;
			ps.setInt( index++, contractId );
			for( int parameterId : parameterIds )
			{
				ps.setInt( index++, parameterId );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					// Values gather per pid in ascending order, following ORDER BY.
					result.computeIfAbsent( rs.getInt( 1 ), pid -> new MultiListParamValues() ).getValues().add( rs.getInt( 2 ) );
				}
			}
		}
		return result;
	}

	/**
	 * Заменяет значения параметра-мультисписка договора и, если у параметра есть история, пишет в
	 * неё новые значения (названия через запятую, см. {@link #logParameterValue(int, int, int)}).
	 *
	 * @param userId кто изменил
	 */
	public void updateMultiListParameterAndItems( int contractId, int parameterId, MultiListParamValues values, int userId )
		throws Exception
	{
		// Old items are deleted first, so values replaces them entirely. An empty values list
		// clears the parameter.
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_parameter_type_multilist_item WHERE cid=? AND pid=?" ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, parameterId );
			ps.executeUpdate();
		}

		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_multilist_item SET cid=?, pid=?, val=?" ) )
		{
			for( int value : values.getValues() )
			{
				ps.setInt( 1, contractId );
				ps.setInt( 2, parameterId );
				ps.setInt( 3, value );
				ps.executeUpdate();
			}
		}

		// History is written after the items so it records the new value. After a clear, the
		// logged value is null.
		logParameterValue( contractId, parameterId, userId );
	}

	/**
	 * Записывает в историю параметра с флагом истории его текущее значение у договора (null -
	 * значение удалено).
	 */
	public void logParameterValue( int contractId, int parameterId, int userId )
		throws Exception
	{
		// флаги истории закешированы: тип параметра читается только у параметра с историей
		String table = isHistory( parameterId ) ? getLogTable( getParameterType( parameterId ) ) : null;
		if( table == null )
		{
			return;
		}
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " SET cid=?, pid=?, dt=?, uid=?, val=?" ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, parameterId );
			// The timestamp comes from the application clock, not the database.
			ps.setTimestamp( 3, new Timestamp( System.currentTimeMillis() ) );
			ps.setInt( 4, userId );
			// The value is read back on the same connection, so the writes above are visible even
			// before commit.
			ps.setString( 5, getValuesForPids( List.of( parameterId ), contractId ).get( parameterId ) );
			ps.executeUpdate();
		}
	}

	/**
	 * Соединение принадлежит вызывающему и здесь не закрывается.
	 */
	@Override
	public void close()
	{
	}
}
