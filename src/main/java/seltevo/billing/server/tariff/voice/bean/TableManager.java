package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Имена таблиц модуля телефонии.
 */
public class TableManager
{
    /**
     * Параметр модуля (module_config) с префиксом имён его таблиц.
     */
    public static final String PREFIX_KEY = "table.prefix";

    /**
     * Префикс имён таблиц модуля moduleId: его параметр {@link #PREFIX_KEY}, без него - пустая
     * строка. Ошибка чтения записывается в лог и даёт пустой префикс.
     */
    public static String getPrefix( Connection con, int moduleId )
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT value FROM module_config WHERE mid=? AND param=?" ) )
        {
            ps.setInt( 1, moduleId );
            ps.setString( 2, PREFIX_KEY );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() && rs.getString( 1 ) != null ? rs.getString( 1 ).trim() : "";
            }
        }
        catch( SQLException e )
        {
            BGLogger.error( e );
            return "";
        }
    }
}
