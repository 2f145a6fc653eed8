/*
 * Stores and reads the one latitude and longitude pair kept for each house in
 * address_house_coordinates, using the connection passed to the constructor. save writes by house
 * id, and getCoordinatesByHouseId gives null when no row exists. Both methods wrap any
 * SQLException in BGException.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;

/**
 * DAO для {@link HouseCoordinates}: у дома одни координаты.
 */
public class HouseCoordinatesDao
    extends AbstractDaoConstant
{
    public HouseCoordinatesDao( Connection con )
    {
        super( con, "address_house_coordinates", 0 );
    }

    /**
     * Записывает координаты дома, заменяя прежние.
     */
    public void save( HouseCoordinates coordinates )
        throws BGException
    {
        // MySQL's ON DUPLICATE KEY UPDATE overwrites only latitude and longitude when the row's
        // key already exists. Saving a house twice therefore leaves one row only if house_id is a
        // unique key of the table.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " SET house_id=?, latitude=?, longitude=?"
                                                           + " ON DUPLICATE KEY UPDATE latitude=VALUES(latitude), longitude=VALUES(longitude)" ) )
        {
            ps.setInt( 1, coordinates.getHouseId() );
            ps.setDouble( 2, coordinates.getLatitude() );
            ps.setDouble( 3, coordinates.getLongitude() );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Координаты дома или null, если они не записаны.
     */
    public HouseCoordinates getCoordinatesByHouseId( int houseId )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT latitude, longitude FROM " + tableName + " WHERE house_id=?" ) )
        {
            ps.setInt( 1, houseId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Only the first matching row is read. The bean takes the requested houseId rather
                // than a column, so a missing row gives null and callers must check for it.
                return rs.next() ? new HouseCoordinates( houseId, rs.getDouble( 1 ), rs.getDouble( 2 ) ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
