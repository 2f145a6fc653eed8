package ru.seltevo.bgbilling.server.installer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import seltevo.billing.common.VersionInfo;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Сведения об установленных компонентах (таблица installed_modules) для клиента: название, имя
 * пакета и сборка ({@link VersionInfo}).
 */
public class ScanUtils
{
    private final Connection con;

    /**
     * Сведения о компоненте.
     */
    public static class ModuleInfo
    {
        /**
         * Название компонента.
         */
        public String name;

        /**
         * Имя компонента - имя его пакета клиента.
         */
        public String packetName;

        /**
         * Номер сборки.
         */
        public String build;
    }

    /**
     * The connection belongs to the caller and is not closed here.
     */
    public ScanUtils( Connection con )
    {
        this.con = con;
    }

    /**
     * Установленные компоненты, в порядке кодов: все или только с именем name.
     */
    public List<ModuleInfo> getModulesInfo( String name )
        throws BGException
    {
        List<ModuleInfo> result = new ArrayList<>();
        // The WHERE clause and the binding of parameter 1 both depend on name being non-null. Keep
        // the two in step.
        try( PreparedStatement ps = con.prepareStatement( "SELECT name, title FROM installed_modules" + ( name != null ? " WHERE name=?" : "" ) + " ORDER BY id" ) )
        {
            if( name != null )
            {
                ps.setString( 1, name );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    ModuleInfo info = new ModuleInfo();
                    // The title column becomes the display name, and the name column becomes the
                    // package name.
                    info.name = rs.getString( "title" );
                    info.packetName = rs.getString( "name" );
                    // The build number is looked up once per row, by package name.
                    info.build = VersionInfo.getVersionInfo( info.packetName ).getBuildNumber();
                    result.add( info );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }
}
