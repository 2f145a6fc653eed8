/*
 * Reloads a contract's stored range into an in-memory TrafficRange by reading the newest monthly
 * row for one tree node and period key. The select is prepared on first use and reused until close
 * releases it. An instance therefore holds an open statement between calls and should be closed
 * when done.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;

/**
 * Сохранённые диапазоны договоров в таблице tableName (колонки contractId, treeNodeId, rangeKey,
 * yy, mm, counter, amount, maxAmount), по записи на месяц.
 */
public class TrafficRangeDao
    extends AbstractDaoConstant
    implements AutoCloseable
{
    /**
     * Prepared lazily by get and reset to null by close, so a later get prepares it again.
     */
    private PreparedStatement getPS;

    public TrafficRangeDao( Connection con, String tableName )
    {
        super( con, tableName, 0 );
    }

    /**
     * Перечитывает в range последнюю запись диапазона: номер записи, объём (с несохранённой
     * добавкой range.delta) и порог; без записи range не меняется.
     */
    public void get( Integer contractId, TrafficRangeKey key, TrafficRange range )
        throws BGException
    {
        try
        {
            if( getPS == null )
            {
                getPS = con.prepareStatement( "SELECT counter, amount, maxAmount FROM " + tableName
                                              + " WHERE contractId=? AND treeNodeId=? AND rangeKey=? ORDER BY yy DESC, mm DESC LIMIT 1" );
            }
            // contractId is unboxed here and must not be null.
            getPS.setInt( 1, contractId );
            getPS.setLong( 2, key.treeNodeId );
            getPS.setLong( 3, key.key );
            try( ResultSet rs = getPS.executeQuery() )
            {
                if( rs.next() )
                {
                    range.counter = rs.getInt( 1 );
                    // The unsaved delta is kept on top of the stored amount: a stored 1000 with
                    // delta 200 gives 1200. Counter and maxAmount are replaced outright.
                    range.amount = rs.getLong( 2 ) + range.delta;
                    range.maxAmount = rs.getLong( 3 );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void close()
        throws BGException
    {
        try
        {
            if( getPS != null )
            {
                getPS.close();
                getPS = null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
