/*
 * Looks up per-mail settings by component, module and mail key in a map built once from the
 * mail_config table. The map is static, so all instances share it, and the first lookup fills it
 * under the class lock. getMailConfig hands out a new object copied from the stored entry, so
 * changing the result does not change the cache.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Настройки писем (таблица mail_config) по компоненту, модулю и ключу письма. Таблица читается
 * один раз при первом обращении и хранится для всех экземпляров кэша.
 */
public class MailConfigCache
{
    /**
     * Null until the first successful load; a failed load leaves it null, so the next call reads
     * the table again.
     */
    private static Map<String, MailConfig> configMap;

    /**
     * Копия настройки письма или null, если её нет.
     */
    public MailConfig getMailConfig( String componentId, int moduleId, String mailKey )
        throws BGException
    {
        // The key joins the three parts with '#': component "comp", module 3 and key
        // "balanceSender" give "comp#3#balanceSender".
        MailConfig config = getConfigMap().get( componentId + "#" + moduleId + "#" + mailKey );
        if( config == null )
        {
            return null;
        }
        // Only the custom pattern, the handler mode and the custom handler are copied; the
        // result's default pattern and default handler stay null.
        MailConfig result = new MailConfig();
        result.setPatternCustom( config.getPatternCustom() );
        result.setHandlerMode( config.getHandlerMode() );
        result.setHandlerCustom( config.getHandlerCustom() );
        return result;
    }

    private static synchronized Map<String, MailConfig> getConfigMap()
        throws BGException
    {
        if( configMap == null )
        {
            Map<String, MailConfig> map = new HashMap<>();
            Connection con = Setup.getSetup().getDBConnectionFromPool();
            try( PreparedStatement ps = con.prepareStatement( "SELECT component_id, mid, mail_key, pattern, handler_mode, handler FROM mail_config" );
                 ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    MailConfig config = new MailConfig();
                    config.setPatternCustom( rs.getString( "pattern" ) );
                    config.setHandlerMode( getHandlerMode( rs.getString( "handler_mode" ) ) );
                    config.setHandlerCustom( rs.getString( "handler" ) );
                    map.put( rs.getString( "component_id" ) + "#" + rs.getInt( "mid" ) + "#" + rs.getString( "mail_key" ), config );
                }
            }
            catch( SQLException e )
            {
                throw new BGException( e );
            }
            finally
            {
                ServerUtils.closeConnection( con );
            }
            // Assigned only after the whole table has been read, so a partly filled map is never
            // published.
            configMap = map;
        }
        return configMap;
    }

    /**
     * Режим обработчика по имени (DEFAULT, CUSTOM) или null - без обработчика.
     */
    private static MailConfig.HandlerMode getHandlerMode( String name )
    {
        // Matching ignores case, so "custom" gives CUSTOM; null or an unknown name matches no mode
        // and yields null.
        for( MailConfig.HandlerMode mode : MailConfig.HandlerMode.values() )
        {
            if( mode.name().equalsIgnoreCase( name ) )
            {
                return mode;
            }
        }
        return null;
    }
}
