/*
 * Maps rows of the service table to Service beans and back. The list variants differ only in the
 * filter and ordering text they pass to the inherited list method, with the module id bound to the
 * mid placeholder. updateImpl and getFromRS use the same columns, with the active period split
 * into two date columns.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.common.model.Period;

public class ServiceDao
    extends AbstractDirectoryIdDao<Service>
{
    public ServiceDao( Connection con )
    {
        super( con, "service", 0 );
    }

    @Override
    public Service getDirectoryItem( String title )
        throws Exception
    {
        return null;
    }

    public List<Service> list()
        throws BGException
    {
        return list( null,  "mid, title");
    }

    public List<Service> listUsing()
        throws BGException
    {
        return list( "isusing",  "mid, title");
    }

    public List<Service> list( int moduleId )
        throws BGException
    {
        return list( "mid=?", "title", moduleId );
    }

    public List<Service> listUsing( int moduleId )
            throws BGException
    {
        return list( "mid=? AND isusing", "mid, title", moduleId );
    }

    @Override
    protected void updateImpl( Service service )
        throws BGException, SQLException
    {
        // An id of zero or less means the bean is not stored yet, so id 0 gives an INSERT and id
        // 15 an UPDATE.
        boolean update = service.getId() > 0;
        // Both forms share the SET clause, so the seven placeholders bind identically; only the
        // update form adds the id placeholder.
        String query =
                        ( update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?, mid=?, isusing=?, unit=?, config=?, active_date_from=?, active_date_to=? " +
                        ( update ? " WHERE id=?" : "" );
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;
            ps.setString( index++, service.getTitle() );
            ps.setInt( index++, service.getModuleId() );
            ps.setBoolean( index++, service.isUsing() );
            ps.setInt( index++, service.getUnit() );
            ps.setString( index++, service.getConfig() );
            // Without an active period, both date columns are written as null.
            ps.setDate( index++, service.getActivePeriod() != null ? TimeUtils.convertDateToSqlDate( service.getActivePeriod().getDateFrom() ) : null );
            ps.setDate( index++, service.getActivePeriod() != null ? TimeUtils.convertDateToSqlDate( service.getActivePeriod().getDateTo() ) : null );

            // Here index is 8, the position of the WHERE id placeholder in the update form.
            executeUpdate( service, index, ps );
        }
    }

    @Override
    protected Service getFromRS( ResultSet rs )
        throws SQLException
    {
        return new Service()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setModuleId( rs.getInt( "mid" ) )
            .setUsing( rs.getInt( "isusing" ) == 1 )
            .setUnit( rs.getInt( "unit" ) )
            .setConfig( rs.getString( "config" ) )
            .setActivePeriod( new Period( rs.getDate( "active_date_from" ), rs.getDate( "active_date_to" ) ) )
        ;
    }
}
