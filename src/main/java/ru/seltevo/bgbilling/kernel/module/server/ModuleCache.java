package ru.seltevo.bgbilling.kernel.module.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.bean.ServiceDao;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.module.server.event.ServicesChangedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.ApplicationModule;

/**
 * Реестр модулей сервера: установленные компоненты (таблица installed_modules: ядро, модули,
 * плагины), экземпляры модулей (таблица module, ядро - экземпляр с кодом 0) и их услуги (таблица
 * service). Читается из БД при первом обращении и заново после {@link ModulesChangedEvent} и
 * {@link ServicesChangedEvent}. {@link #start(Setup)} при запуске сервера создаёт для каждого
 * экземпляра его {@link ApplicationModule} - класс "пакет сервера компонента".Module - и запускает
 * его.
 */
public class ModuleCache
{
    private static final Logger log = LogManager.getLogger();

    /**
     * Compared with installed_modules.type ignoring case; such rows also go to installedPlugins.
     */
    private static final String TYPE_PLUGIN = "plugin";

    private static final ModuleCache instance = new ModuleCache();

    /**
     * Установленные компоненты по имени.
     */
    private volatile Map<String, BGInstalledModule> installedModules = Map.of();

    /**
     * The plugin rows of installed_modules in id order; the same objects are also in
     * installedModules.
     */
    private volatile List<BGInstalledModule> installedPlugins = List.of();

    /**
     * Экземпляры модулей по коду, в порядке кодов.
     */
    private volatile Map<Integer, BGModule> modules = Map.of();

    /**
     * Услуги по коду экземпляра модуля.
     */
    private volatile Map<Integer, List<Service>> services = Map.of();

    /**
     * Запущенные модули по имени модуля.
     */
    private final Map<String, ApplicationModule> applicationModules = new ConcurrentHashMap<>();

    /**
     * Cleared by the event listeners without the lock. Being volatile, the next load() sees the
     * change and rereads. It is set only after all four maps are replaced.
     */
    private volatile boolean loaded;

    /**
     * Read and written only inside synchronized start().
     */
    private boolean started;

    private ModuleCache()
    {
        // The listeners do no database work; the next getter that calls load() rereads the tables.
        EventProcessor.getInstance().addListener( ( event, ctx ) -> loaded = false, ModulesChangedEvent.class );
        EventProcessor.getInstance().addListener( ( event, ctx ) -> loaded = false, ServicesChangedEvent.class );
    }

    public static ModuleCache getInstance()
    {
        return instance;
    }

    /**
     * Установленный компонент по имени или null.
     */
    public BGInstalledModule getInstalledModule( String name )
    {
        load();
        return installedModules.get( name );
    }

    /**
     * Все установленные компоненты, в порядке кодов.
     */
    public List<BGInstalledModule> getInstalledModulesList()
    {
        load();
        // A new list, but the elements are the cached objects.
        return new ArrayList<>( installedModules.values() );
    }

    /**
     * Запущенный модуль с именем name или null.
     */
    public ApplicationModule getApplicationModule( String name )
    {
        // Does not call load(): only start() fills this map, so a module that has not started or
        // failed to start gives null.
        return applicationModules.get( name );
    }

    /**
     * Установленные плагины.
     */
    public List<BGInstalledModule> getInstalledPlugins()
    {
        load();
        return new ArrayList<>( installedPlugins );
    }

    /**
     * Экземпляр модуля (копия) по коду или null.
     */
    public BGModule getModule( int moduleId )
    {
        load();
        BGModule module = modules.get( moduleId );
        return module != null ? module.copy() : null;
    }

    /**
     * Экземпляр модуля (копия) по коду, если он есть.
     */
    public Optional<BGModule> optModule( int moduleId )
    {
        return Optional.ofNullable( getModule( moduleId ) );
    }

    /**
     * Все экземпляры модулей (копии), в порядке кодов.
     */
    public List<BGModule> getModulesList()
    {
        load();
        List<BGModule> result = new ArrayList<>();
        for( BGModule module : modules.values() )
        {
            result.add( module.copy() );
        }
        return result;
    }

    /**
     * Код экземпляра модуля услуги serviceId (таблица service) или -1, если такой услуги нет.
     */
    public int getModuleIdByServiceId( int serviceId )
        throws BGException
    {
        // Reads the table directly rather than the cache, so it sees services added since the last
        // load(); the connection is closed in finally.
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try( PreparedStatement ps = con.prepareStatement( "SELECT mid FROM service WHERE id=?" ) )
        {
            ps.setInt( 1, serviceId );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? rs.getInt( 1 ) : -1;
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
    }

    /**
     * Экземпляры (копии) установленного модуля с именем name, в порядке кодов.
     */
    public List<BGModule> getModulesList( String name )
    {
        List<BGModule> result = getModulesList();
        // Names are compared exactly and are case-sensitive.
        result.removeIf( module -> !module.getName().equals( name ) );
        return result;
    }

    /**
     * Услуги экземпляра модуля, по названию.
     */
    public List<Service> getModuleServicesList( int moduleId )
    {
        load();
        // An unknown module id gives an empty list. The list is new, but the Service objects are
        // the cached ones, so changing them changes the cache until the next reload.
        return new ArrayList<>( services.getOrDefault( moduleId, List.of() ) );
    }

    /**
     * Используемые услуги экземпляра модуля, по названию.
     */
    public List<Service> getModuleUsedServicesList( int moduleId )
    {
        List<Service> result = getModuleServicesList( moduleId );
        result.removeIf( service -> !service.isUsing() );
        return result;
    }

    /**
     * Экземпляры модулей (копии) с кодами из ids, в порядке кодов.
     */
    public List<BGModule> getModulesListWithIds( Collection<Integer> ids )
    {
        load();
        List<BGModule> result = new ArrayList<>();
        for( BGModule module : modules.values() )
        {
            if( ids.contains( module.getId() ) )
            {
                result.add( module.copy() );
            }
        }
        return result;
    }

    /**
     * Запускает экземпляры модулей (один раз за работу сервера): каждый на своём соединении из
     * пула, изменения фиксируются после запуска. Ошибка запуска модуля записывается в лог и не
     * мешает остальным.
     */
    public synchronized void start( Setup setup )
    {
        if( started )
        {
            return;
        }
        // Set before loading, so a second call never retries a failed load or a failed module
        // start.
        started = true;
        load();
        for( BGModule module : modules.values() )
        {
            BGInstalledModule installedModule = module.getInstalledModule();
            // A module row whose name has no installed_modules row has no installed module and is
            // skipped here.
            if( installedModule == null || !installedModule.isEnabled() )
            {
                log.warn( "Module {} ({}) is not installed or disabled, not started", module.getId(), module.getName() );
                continue;
            }
            Connection con = setup.getDBConnectionFromPool();
            try
            {
                // The class is package_server plus ".Module": "a.b" gives "a.b.Module".
                ApplicationModule applicationModule = DynamicClassManager.getInstance()
                    .newInstance( ApplicationModule.class, installedModule.getPackageServer() + ".Module" );
                applicationModule.start( con, module.copy() );
                // Keyed by name: for several instances of one module, all are started, but only
                // the first one started is kept.
                applicationModules.putIfAbsent( module.getName(), applicationModule );
                // Commits only after a successful start; on an exception the commit is skipped and
                // the error is only logged.
                con.commit();
                log.info( "Module {} ({}) started", module.getId(), module.getName() );
            }
            catch( Exception e )
            {
                log.error( "Error start module " + module.getId() + " (" + module.getName() + ")", e );
            }
            finally
            {
                ServerUtils.closeConnection( con );
            }
        }
    }

    /**
     * Читает реестр из БД, если он ещё не прочитан; при ошибке реестр остаётся пустым до
     * следующего обращения.
     */
    private synchronized void load()
    {
        if( loaded )
        {
            return;
        }
        // Built in local maps and published at the end, so a failure halfway leaves the previous
        // maps in place.
        Map<String, BGInstalledModule> installedMap = new LinkedHashMap<>();
        List<BGInstalledModule> plugins = new ArrayList<>();
        Map<Integer, BGModule> moduleMap = new LinkedHashMap<>();
        Map<Integer, List<Service>> serviceMap = new LinkedHashMap<>();

        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try
        {
            try( PreparedStatement ps = con.prepareStatement( "SELECT id, name, type, title, version, package_server, package_client, enabled FROM installed_modules ORDER BY id" );
                 ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    BGInstalledModule installedModule = new BGInstalledModule()
                        .setName( rs.getString( "name" ) )
                        .setType( getComponentType( rs.getString( "type" ) ) )
                        .setPackageServer( rs.getString( "package_server" ) )
                        .setTitle( rs.getString( "title" ) );
                    installedModule.setId( rs.getInt( "id" ) );
                    installedModule.setVersion( rs.getString( "version" ) );
                    installedModule.setPackageClient( rs.getString( "package_client" ) );
                    installedModule.setEnabled( rs.getBoolean( "enabled" ) );
                    // With duplicate names, the later row replaces the value but keeps the first
                    // row's position in the map.
                    installedMap.put( installedModule.getName(), installedModule );
                    // Plugin detection uses the raw type string, apart from getComponentType.
                    if( TYPE_PLUGIN.equalsIgnoreCase( rs.getString( "type" ) ) )
                    {
                        plugins.add( installedModule );
                    }
                }
            }
            try( PreparedStatement ps = con.prepareStatement( "SELECT id, name, title FROM module ORDER BY id" );
                 ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    BGModule module = new BGModule()
                        .setId( rs.getInt( "id" ) )
                        .setTitle( rs.getString( "title" ) )
                        .setName( rs.getString( "name" ) )
                        .setInstalledModule( installedMap.get( rs.getString( "name" ) ) );
                    moduleMap.put( module.getId(), module );
                }
            }
            for( Service service : new ServiceDao( con ).list() )
            {
                // Services are grouped by module instance code, in the order ServiceDao returns
                // them.
                serviceMap.computeIfAbsent( service.getModuleId(), mid -> new ArrayList<>() ).add( service );
            }
        }
        catch( SQLException | BGException | RuntimeException e )
        {
            log.error( "Error load modules", e );
            // Returns with loaded still false, so the previous maps stay (empty on the first load)
            // and the next call retries.
            return;
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
        // Reached only when all three reads succeeded.
        installedModules = installedMap;
        installedPlugins = plugins;
        modules = moduleMap;
        services = serviceMap;
        loaded = true;
    }

    /**
     * Вид компонента по значению столбца type ("module", "plugin", ...) или null, если такого
     * вида нет.
     */
    private static ComponentType getComponentType( String type )
    {
        // A null or unknown type gives null; "Plugin" matches PLUGIN.
        for( ComponentType componentType : ComponentType.values() )
        {
            if( componentType.name().equalsIgnoreCase( type ) )
            {
                return componentType;
            }
        }
        return null;
    }
}
