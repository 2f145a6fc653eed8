/*
 * Records user actions as rows in server_current_actions, using the id-based DAO base class for
 * reading. isConnectionActive tells callers whether that table exists on the held connection.
 * updateImpl inserts only entries that have no id yet and then stores the generated key on the
 * entry. Saving the same entry object a second time therefore writes nothing.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;

/**
 * Менеджер управления логом действий пользователей
 */
public class BGActionLogManager
    extends AbstractIdDao<ActionLogEntry>
{
    public BGActionLogManager( Connection con )
    {
        super( con, "server_current_actions");
    }

    public boolean isConnectionActive()
    {
        // The only check made is whether the table exists on this connection.
        return ServerUtils.tableExists( con, tableName );
    }

    @Override
    protected ActionLogEntry getFromRS( ResultSet rs )
        throws SQLException
    {
        return new ActionLogEntry()
            .setId( rs.getInt( "id" ) )
            .setAction( rs.getString( "action" ) )
            .setQuery( rs.getString( "query" ) )
            .setUserId( rs.getInt( "uid" ) )
            .setModuleId( rs.getInt( "mid" ) )
            .setModuleTitle( rs.getString( "m_title" ) );
    }

    /**
     * Метод добавляет в бд запись с действием, если она ещё не сохранена
     * @param actionLogEntry запись с действием проводимым пользователем
     */
    @Override
    protected void updateImpl( ActionLogEntry actionLogEntry )
        throws SQLException
    {
        Objects.requireNonNull( actionLogEntry );

        // A positive id marks an entry as already inserted. Such an entry is returned from
        // untouched, so later changes to it are not written.
        if ( actionLogEntry.getId() > 0 )
        {
            return;
        }

        // Uses the MySQL INSERT ... SET form. The user name and time are written here along with
        // the fields that getFromRS reads back.
        String query = "INSERT INTO " +
            tableName +
            " SET action=?, query=?, uid=?, u_name=?, m_title=?, dtime=?";

        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;
            ps.setString( index++, actionLogEntry.getAction() );
            ps.setString( index++, actionLogEntry.getQuery() );
            ps.setInt( index++, actionLogEntry.getUserId() );
            // The user name is looked up in UserMap by the entry's user id and stored next to that
            // id.
            ps.setString( index++, UserMap.getUser( actionLogEntry.getUserId() ).getName() );
            ps.setString( index++, actionLogEntry.getModuleTitle() );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( actionLogEntry.getDatetime() ) );

            ps.executeUpdate();
            // The generated key requested through RETURN_GENERATED_KEYS is read back and set as
            // the id, which makes any further updateImpl call for this entry a no-op.
            actionLogEntry.setId( ServerUtils.lastInsertId( ps ) );
        }
    }
}
