/*
 * Builds one filtered, paged query over server_current_actions and fills the caller's SearchResult
 * with log entries and the total match count. Conditions go into the WHERE text in one pass and
 * their values are bound in a second pass, so the two passes must stay in the same order.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.BGSQueryLogParam;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Чтение лога действий пользователей, который пишет {@link BGActionLogManager}.
 */
public class BGSQueryLogDao
    extends AbstractDaoConstant
{
    public BGSQueryLogDao( Connection con )
    {
        super( con, "server_current_actions", 0 );
    }

    /**
     * Записи лога по условиям param за период и страницу searchResult, новые первыми; заполняет
     * список и число записей страницы.
     */
    public void getLogTable( BGSQueryLogParam param, SearchResult<BGSQueryLogEntry> searchResult )
        throws SQLException
    {
        // Starting with 1=1 lets every later condition, including the period, be added with a
        // leading AND.
        StringBuilder where = new StringBuilder( " WHERE 1=1" );
        where.append( queryPeriod( searchResult.getPeriod(), "dtime" ) );
        // A null param turns off both the user filter and the action filter. A user id of 0 or
        // less also turns off the user filter.
        int userId = param != null ? param.getUserId() : 0;
        String action = param != null ? param.getAction() : null;
        if( userId > 0 )
        {
            where.append( " AND uid=?" );
        }
        if( Utils.notBlankString( action ) )
        {
            where.append( " AND action LIKE ?" );
        }

        // SQL_CALC_FOUND_ROWS makes MySQL count every match while ignoring LIMIT. Sorting by id
        // after dtime keeps rows with equal times in a fixed order from page to page.
        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + where + " ORDER BY dtime DESC, id DESC"
                       + Page.toSqlLimit( searchResult.getPage() );
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // Period values are bound first, matching where they sit in the WHERE. psSetPeriod
            // returns the next free index for the user and action values.
            int index = psSetPeriod( ps, 1, searchResult.getPeriod() );
            if( userId > 0 )
            {
                ps.setInt( index++, userId );
            }
            if( Utils.notBlankString( action ) )
            {
                // The action is matched as a substring: action abc becomes LIKE '%abc%'.
                ps.setString( index++, "%" + action + "%" );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    searchResult.getList().add( new BGSQueryLogEntry()
                        .setId( rs.getInt( "id" ) )
                        .setDatetime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "dtime" ) ) )
                        .setUserId( rs.getInt( "uid" ) )
                        .setUserName( rs.getString( "u_name" ) )
                        .setModuleTitle( rs.getString( "m_title" ) )
                        .setAction( rs.getString( "action" ) )
                        .setQuery( rs.getString( "query" ) ) );
                }
            }
        }
        // FOUND_ROWS must be read on the same connection right after this query, before any other
        // statement, or the count is wrong.
        Page.setRecordCount( searchResult.getPage(), ServerUtils.foundRows( con ) );
    }
}
