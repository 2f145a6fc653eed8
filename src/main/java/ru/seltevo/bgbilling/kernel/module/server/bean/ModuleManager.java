/*
 * Stores module instances in table module and removes component rows from installed_modules, using
 * the one connection given to the constructor. The map of all instances is built from ModuleCache,
 * not from the database. Each write is a single statement, and nothing here commits or rolls back,
 * so the transaction is left to whoever owns the connection. Every SQLException is rethrown
 * wrapped in BGException.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;

/**
 * Экземпляры модулей (таблица module) и установленные компоненты (таблица installed_modules) в БД;
 * реестр модулей сервера - {@link ru.seltevo.bgbilling.kernel.module.server.ModuleCache}.
 */
public class ModuleManager
{
    private static final Logger log = LogManager.getLogger();

    /**
     * Shared by every method and never closed here.
     */
    private final Connection con;

    public ModuleManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Экземпляры модулей из реестра по коду, в порядке кодов.
     */
    public Map<Integer, BGModule> getModulesMap()
    {
        // LinkedHashMap keeps the order of the registry list; if two instances shared a code, the
        // later one would replace the earlier but keep the earlier position.
        Map<Integer, BGModule> result = new LinkedHashMap<>();
        for( BGModule module : ModuleCache.getInstance().getModulesList() )
        {
            result.put( module.getId(), module );
        }
        return result;
    }

    /**
     * Новый экземпляр установленного модуля с названием title; код - следующий за наибольшим.
     *
     * @return код экземпляра
     */
    public int addModule( BGInstalledModule installedModule, String title, int userId )
        throws BGException
    {
        try
        {
            // MAX(id) over an empty table yields one row holding NULL, which getInt reads as 0, so
            // the first instance gets code 1; with codes up to 7 the new one gets 8.
            int id = 1;
            try( PreparedStatement ps = con.prepareStatement( "SELECT MAX(id) FROM module" );
                 ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    id = rs.getInt( 1 ) + 1;
                }
            }
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO module (id, name, title) VALUES (?, ?, ?)" ) )
            {
                ps.setInt( 1, id );
                // The instance takes its name from the installed module, and getModules later
                // finds instances by that name.
                ps.setString( 2, installedModule.getName() );
                ps.setString( 3, title );
                ps.executeUpdate();
            }
            // userId is used only for this log line.
            log.info( "Module {} ({}) added by user {}", id, installedModule.getName(), userId );
            return id;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Изменяет название экземпляра модуля.
     */
    public void updateModule( BGModule module )
        throws BGException
    {
        // Only the title changes and the name stays; an unknown code updates no rows and raises no
        // error.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE module SET title=? WHERE id=?" ) )
        {
            ps.setString( 1, module.getTitle() );
            ps.setInt( 2, module.getId() );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удаляет экземпляр id установленного модуля installedModule.
     */
    public void deleteModule( BGInstalledModule installedModule, int id )
        throws BGException
    {
        // Deleting a missing code affects no rows and is not an error; the log line is written
        // either way.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM module WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
            // installedModule is read only here, so null is accepted and logged as null.
            log.info( "Module {} ({}) deleted", id, installedModule != null ? installedModule.getName() : null );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Экземпляры установленного модуля с именем name, в порядке кодов.
     */
    public List<BGModule> getModules( String name )
        throws BGException
    {
        List<BGModule> result = new ArrayList<>();
        // Gives an empty list when no instance has this name; ordering by id returns them in code
        // order.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, name, title FROM module WHERE name=? ORDER BY id" ) )
        {
            ps.setString( 1, name );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( new BGModule().setId( rs.getInt( "id" ) ).setName( rs.getString( "name" ) ).setTitle( rs.getString( "title" ) ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Удаляет установленный компонент с именем name.
     */
    public void deleteInstalledComponent( String name )
        throws BGException
    {
        // Removes every installed_modules row with this name; instances in table module are left
        // as they are.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM installed_modules WHERE name=?" ) )
        {
            ps.setString( 1, name );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
