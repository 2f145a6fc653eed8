/*
 * Keeps zone maps, each with an id and a title, in the zone_map table through the shared id-based
 * DAO, scoped to one module id. Saving and deleting both bump the table's last-modification time.
 * Reads return maps ordered by title.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ZoneMapManager
    extends AbstractIdDao<ZoneMap>
{
    public ZoneMapManager( Connection con, int moduleId )
    {
        super( con, "zone_map", moduleId );
    }

    public String getTableName()
    {
        return tableName;
    }

    public void deleteMap( int mapId )
        throws SQLException
    {
        deleteImpl( mapId );

        // Bumped after the delete so anything watching the table's modification time sees the
        // change.
        ServerUtils.changeLastModificationTime(con, tableName);
    }

    @Override
    protected void updateImpl( ZoneMap map )
        throws SQLException
    {
        Objects.requireNonNull( map );

        // An id above zero updates the existing row; an id of 0 or below inserts a new row.
        final boolean update = map.getId() > 0;
        final String sql = sqlCommandAndTable( update ) + " SET title=?" + sqlWhereId( update );
        
        try(PreparedStatement ps = con.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ))
        {
            // After the title is bound, i is 2, and executeUpdate receives it together with the
            // statement.
            int i = 1;

            ps.setString( i++, map.getTitle() );

            executeUpdate( map, i, ps );
            
            // Bumped after each insert or update of a map.
            ServerUtils.changeLastModificationTime(con, tableName);
        }
    }

    public void updateMap( ZoneMap map)
            throws SQLException
    {
        update( map );
    }

    public List<ZoneMap> getZoneMapList()
        throws SQLException
    {
        List<ZoneMap> result = new ArrayList<>();

        // Lists every row of the table, ordered by title.
        String sql = "SELECT * FROM "+ tableName +" ORDER BY title";

        try (PreparedStatement ps = con.prepareStatement( sql ); ResultSet rs = ps.executeQuery())
        {
            while(rs.next())
            {
                result.add( getFromRS( rs ) );
            }
        }

        return result;
    }

    public ZoneMap getZoneMap( int id )
        throws SQLException
    {
        return get( id );
    }

    @Override
    protected ZoneMap getFromRS( final ResultSet rs )
        throws SQLException
    {
        // Only id and title are read from the row.
        return new ZoneMap().setId( rs.getInt( "id" ) ).setTitle( rs.getString( "title" ) );
    }

    public List<ZoneMap> list()
            throws SQLException
    {
        // Delegates to the base list with no filter and ordering by title.
        return list( null, "title" );
    }
}
