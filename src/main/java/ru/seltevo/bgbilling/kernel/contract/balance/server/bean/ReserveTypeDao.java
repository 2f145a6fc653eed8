/*
 * Reads and writes the reserve-type directory through the generic id-directory DAO base class.
 * getFromRS turns each row into a ReserveType, and updateImpl writes the title back. Both listings
 * sort by title; list(true) keeps only the types that some contract_reserve row refers to.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Типы резервов средств (таблица contract_reserve_type).
 */
public class ReserveTypeDao
    extends AbstractDirectoryIdDao<ReserveType>
{
    public ReserveTypeDao( Connection con )
    {
        super( con, "contract_reserve_type", 0 );
    }

    @Override
    public List<ReserveType> directoryItems()
        throws BGException
    {
        return list( null, "title" );
    }

    /**
     * Типы, которые есть у резервов (used=true), или все.
     */
    public List<ReserveType> list( boolean used )
        throws BGException
    {
        // The IN subquery keeps a type only if at least one reserve row has it as type_id. Several
        // reserves of the same type still yield that type once.
        return list( used ? "id IN (SELECT type_id FROM contract_reserve)" : null, "title" );
    }

    @Override
    protected void updateImpl( ReserveType reserveType )
        throws SQLException
    {
        // Only the title is written. It fills placeholder 1, so 2 is passed on to executeUpdate as
        // the next parameter position.
        try( PreparedStatement ps = prepareStatement( reserveType, "title=?" ) )
        {
            ps.setString( 1, reserveType.getTitle() );
            executeUpdate( reserveType, 2, ps );
        }
    }

    @Override
    protected ReserveType getFromRS( ResultSet rs )
        throws SQLException
    {
        ReserveType reserveType = new ReserveType();
        // The row is read by column name, so only the id and title columns are needed in the
        // result set.
        reserveType.setId( rs.getInt( "id" ) );
        reserveType.setTitle( rs.getString( "title" ) );
        return reserveType;
    }
}
