/*
 * Reads and writes license records in the license_data table over a connection supplied by the
 * caller. Reads go through getFromRS, which maps each row by column name. update inserts or
 * overwrites a record, and activateLicenseData rewrites the active flag of every row in a single
 * statement. Each method opens and closes its own statement, but the connection stays open.
 */
package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.common.TimeUtils;

/**
 * Лицензии, загруженные с сервера лицензий и сохранённые в БД биллинга (таблица license_data); код
 * лицензии - её код на сервере лицензий, действующей может быть только одна.
 */
public class LicenseLocalDao
{
    /**
     * Shared by every method; nothing in this class commits, rolls back or closes it, so its owner
     * must do that.
     */
    private final Connection con;

    public LicenseLocalDao( Connection con )
    {
        this.con = con;
    }

    public List<LicenseData> getLicenseDataList()
        throws SQLException
    {
        // Stays empty when the table has no rows; ORDER BY id keeps the list in a stable order by
        // license code.
        List<LicenseData> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM license_data ORDER BY id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( getFromRS( rs ) );
            }
        }
        return result;
    }

    /**
     * Лицензия по коду или null.
     */
    public LicenseData getLicenseData( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM license_data WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Only the first row is read; when no row has this id the result is null.
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
    }

    /**
     * Сохраняет лицензию: новую добавляет, имеющуюся с тем же кодом заменяет.
     */
    public void update( LicenseData licenseData )
        throws SQLException
    {
        // When the insert hits an existing key, it becomes an update of every other column, so
        // saving the same id twice leaves one row holding the latest values.
        String query = "INSERT INTO license_data (id, create_date, count, hash, plain_data, encrypt_data, active) VALUES (?, ?, ?, ?, ?, ?, ?)"
                       + " ON DUPLICATE KEY UPDATE create_date=VALUES(create_date), count=VALUES(count), hash=VALUES(hash),"
                       + " plain_data=VALUES(plain_data), encrypt_data=VALUES(encrypt_data), active=VALUES(active)";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, licenseData.getId() );
            ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( licenseData.getCreateDate() ) );
            ps.setInt( 3, licenseData.getCount() );
            ps.setString( 4, licenseData.getHash() );
            ps.setString( 5, licenseData.getPlainData() );
            ps.setString( 6, licenseData.getEncryptData() );
            ps.setBoolean( 7, licenseData.isActive() );
            ps.executeUpdate();
        }
    }

    public void deleteLicenseData( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM license_data WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    /**
     * Делает лицензию id действующей, остальные - нет.
     */
    public void activateLicenseData( int id )
        throws SQLException
    {
        // The comparison id=? is evaluated for each row: for id 3, row 3 gets active=1 and every
        // other row gets 0, and an id with no row leaves all rows inactive.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE license_data SET active=(id=?)" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    private static LicenseData getFromRS( ResultSet rs )
        throws SQLException
    {
        // Storage.DATABASE marks that the object was loaded from this table.
        return new LicenseData()
            .setId( rs.getInt( "id" ) )
            .setCreateDate( rs.getTimestamp( "create_date" ) )
            .setCount( rs.getInt( "count" ) )
            .setHash( rs.getString( "hash" ) )
            .setPlainData( rs.getString( "plain_data" ) )
            .setEncryptData( rs.getString( "encrypt_data" ) )
            .setActive( rs.getBoolean( "active" ) )
            .setStorage( Storage.DATABASE );
    }
}
