/*
 * Reads the news a contract sees: items meant for every contract plus those for this contract,
 * newest first. The caller may lend a connection. Otherwise one is borrowed from the Setup pool
 * for this call only and closed in the finally block, while a lent connection is left open.
 */
package ru.seltevo.bgbilling.plugins.news.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.plugins.news.common.bean.News;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

/**
 * Новости (таблица news): новость для всех договоров (cid=0) или для одного договора.
 */
public class NewsManager
{
	/**
	 * Новости договора contractId, новые первыми; con - соединение (null - из пула setup).
	 */
	public List<News> getNewsList( Setup setup, Connection con, int contractId )
		throws Exception
	{
		Connection connection = con != null ? con : setup.getDBConnectionFromPool();
		// cid IN (0, ?) merges general news with the contract's own, and id DESC orders items that
		// share the same dt. With contractId 0 the list holds only general news.
		try( PreparedStatement ps = connection.prepareStatement( "SELECT id, dt, title, body FROM news WHERE cid IN (0, ?) ORDER BY dt DESC, id DESC" ) )
		{
			ps.setInt( 1, contractId );
			List<News> result = new ArrayList<>();
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( new News()
						.setId( rs.getInt( "id" ) )
						.setDate( TimeUtils.convertTimestampToDate( rs.getTimestamp( "dt" ) ) )
						.setTitle( rs.getString( "title" ) )
						.setBody( rs.getString( "body" ) ) );
				}
			}
			return result;
		}
		finally
		{
			if( con == null )
			{
				ServerUtils.closeConnection( connection );
			}
		}
	}
}
