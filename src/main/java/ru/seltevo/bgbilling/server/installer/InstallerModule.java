package ru.seltevo.bgbilling.server.installer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Установка компонентов: для каждой установленной части (экземпляр модуля - "m" и его код, плагин -
 * код компонента) хранится хеш того, что установлено (таблица installer_hash); часть без хеша
 * устанавливается заново.
 */
public class InstallerModule
{
    /**
     * Удаляет хеш части id, чтобы она была установлена заново; изменение фиксируется сразу.
     */
    public static void clearHashById( String id )
        throws BGException
    {
        // Pool connections have no autocommit, so the commit below is what makes the delete
        // persist.
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM installer_hash WHERE id=?" ) )
        {
            ps.setString( 1, id );
            ps.executeUpdate();
            con.commit();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        finally
        {
            // This runs on failure too and returns the connection to the pool.
            ServerUtils.closeConnection( con );
        }
    }
}
