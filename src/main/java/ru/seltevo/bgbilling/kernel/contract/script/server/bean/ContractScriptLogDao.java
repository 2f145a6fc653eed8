package ru.seltevo.bgbilling.kernel.contract.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptLogDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Журнал выполнения скриптов по договорам в помесячной таблице tableName
 * (log_function_process_ггггММ), устроенной как журнал глобальных скриптов с кодом договора.
 */
public class ContractScriptLogDao
	extends GlobalScriptLogDao
{
	/**
	 * tableName names a single month's table, so each instance reads and writes only that month.
	 */
	public ContractScriptLogDao( Connection con, String tableName )
	{
		super( con, tableName );
	}

	/**
	 * Названия скриптов в записях договора за период, по алфавиту.
	 */
	public List<String> getScriptLogTitleList( int contractId, Period period )
		throws SQLException
	{
		List<String> result = new ArrayList<>();
		// A month with no runs has no table yet, so the result is an empty list instead of a
		// failed query.
		if( ServerUtils.tableExists( con, tableName ) )
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT DISTINCT title FROM " + tableName + " WHERE cid=?" + queryPeriod( period, "dt" ) + " ORDER BY title" ) )
			{
				ps.setInt( 1, contractId );
				// queryPeriod appends the period conditions on dt after cid, so psSetPeriod must
				// bind them from index 2, right after the contract id.
				psSetPeriod( ps, 2, period );
				try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
					{
						result.add( rs.getString( 1 ) );
					}
				}
			}
		}
		return result;
	}

	/**
	 * Записи договора за период скрипта title (null - всех), новые первыми; page - страница (null
	 * - все).
	 */
	public List<ContractScriptLog> getScriptLogList( int contractId, Period period, String title, Page page )
		throws SQLException
	{
		List<ContractScriptLog> result = new ArrayList<>();
		select( "cid", contractId, period, title, page, rs -> result.add( fill( new ContractScriptLog().setContractId( rs.getInt( "cid" ) ), rs ) ) );
		return result;
	}

	/**
	 * Записывает выполнение скрипта title по договору contractId, начатое в time, с выводом data.
	 */
	public void writeLog( int contractId, String title, String data, Date time )
		throws SQLException
	{
		// The first write in a month creates that month's table before the insert.
		createTable();
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " SET cid=?, dt=?, title=?, data=?" ) )
		{
			ps.setInt( 1, contractId );
			ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( time ) );
			ps.setString( 3, title );
			ps.setString( 4, data );
			ps.executeUpdate();
		}
	}
}
