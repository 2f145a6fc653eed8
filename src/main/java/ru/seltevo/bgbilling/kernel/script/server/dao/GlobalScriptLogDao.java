package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Журнал выполнения глобальных скриптов в помесячной таблице tableName (log_gscript_process_ггггММ).
 * Таблица месяца создаётся первой записью по образцу таблицы без месяца; пока её нет, записей нет.
 */
public class GlobalScriptLogDao
	extends AbstractDaoConstant
{
	/**
	 * tableName must contain '_': the template table for a month table is the part before the last
	 * '_', so a name without '_' fails in createTable.
	 */
	public GlobalScriptLogDao( Connection con, String tableName )
	{
		super( con, tableName, 0 );
	}

	/**
	 * Записи за период с названием title (null - все), новые первыми; page - страница (null - все).
	 */
	public List<GlobalScriptLog> getScriptLogList( Period period, String title, Page page )
		throws SQLException
	{
		List<GlobalScriptLog> result = new ArrayList<>();
		// Passing a null column means the rows are not filtered by code; fill reads only dt, title
		// and data.
		select( null, 0, period, title, page, rs -> result.add( fill( new GlobalScriptLog(), rs ) ) );
		return result;
	}

	/**
	 * Чтение строки выборки.
	 */
	@FunctionalInterface
	protected interface RowReader
	{
		void read( ResultSet rs )
			throws SQLException;
	}

	/**
	 * Передаёт reader записи за период с названием title (null - все), новые первыми, страницы page
	 * (null - все); column (null - нет) - колонка кода, равного id.
	 */
	protected void select( String column, int id, Period period, String title, Page page, RowReader reader )
		throws SQLException
	{
		// A month's table exists only after its first write, so a month without entries reports
		// zero records instead of failing the query.
		if( !ServerUtils.tableExists( con, tableName ) )
		{
			Page.setRecordCount( page, 0 );
			return;
		}
		// "1=1" keeps the WHERE valid, so the title and period conditions can always be appended.
		// SQL_CALC_FOUND_ROWS lets foundRows return the total without the LIMIT. id DESC orders
		// entries with equal dt, so page boundaries stay stable.
		String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " WHERE " + ( column != null ? column + "=?" : "1=1" )
					   + ( title != null ? " AND title=?" : "" ) + queryPeriod( period, "dt" ) + " ORDER BY dt DESC, id DESC" + Page.toSqlLimit( page );
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			// Values must be bound in the same order as the placeholders: code, then title, then
			// period.
			int index = 1;
			if( column != null )
			{
				ps.setInt( index++, id );
			}
			if( title != null )
			{
				ps.setString( index++, title );
			}
			psSetPeriod( ps, index, period );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					reader.read( rs );
				}
			}
		}
		// This must run on the same connection right after the select, because FOUND_ROWS refers
		// to the last query on that connection.
		Page.setRecordCount( page, ServerUtils.foundRows( con ) );
	}

	/**
	 * Время, название и вывод записи из строки выборки.
	 */
	protected static <T extends GlobalScriptLog> T fill( T log, ResultSet rs )
		throws SQLException
	{
		log.setDate( TimeUtils.convertTimestampToDate( rs.getTimestamp( "dt" ) ) ).setTitle( rs.getString( "title" ) ).setData( rs.getString( "data" ) );
		return log;
	}

	/**
	 * Записывает выполнение скрипта functionName, начатое в startTime: вывод out, вывод ошибок err и
	 * ошибку ex, непустые, каждое с новой строки.
	 *
	 * @return записанные данные
	 */
	public String writeLog( String functionName, String out, String err, String ex, Calendar startTime )
		throws SQLException
	{
		// Blank parts are skipped: out "done", a blank err and ex "X" give "done\nX". If all three
		// are blank, the result is an empty string.
		String data = Stream.of( out, err, ex ).filter( Utils::notBlankString ).collect( Collectors.joining( "\n" ) );
		// The month table is created before the insert, so the first write of a month does not
		// fail.
		createTable();
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " SET dt=?, title=?, data=?" ) )
		{
			ps.setTimestamp( 1, TimeUtils.convertCalendarToTimestamp( startTime ) );
			ps.setString( 2, functionName );
			ps.setString( 3, data );
			ps.executeUpdate();
		}
		return data;
	}

	/**
	 * Создаёт таблицу месяца, если её нет, по образцу таблицы без "_ггггММ".
	 */
	protected void createTable()
		throws SQLException
	{
		try( Statement st = con.createStatement() )
		{
			st.execute( "CREATE TABLE IF NOT EXISTS " + tableName + " LIKE " + tableName.substring( 0, tableName.lastIndexOf( '_' ) ) );
		}
	}
}
