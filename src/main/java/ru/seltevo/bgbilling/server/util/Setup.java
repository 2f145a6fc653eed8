/*
 * Holds the server's settings as one key-value map, built at start from the server file, the queue
 * and database files, and the kernel settings stored in the database. It also hands out per-module
 * settings and config objects, cached by module id. The constructor's order matters: it merges the
 * file settings, takes a snapshot for later reloads, and brings up the connection pool and the
 * database settings, and only after that does the application name start prefixing lookups in get.
 * A ModuleConfigModifiedEvent either drops one module's caches or, for module 0 and below,
 * rebuilds the kernel map from the snapshot and sends the registered ActionListeners a "reload"
 * command. Config objects are built reflectively over the module's ModuleSetup and stay cached
 * until such a reload.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.util.Config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.ws.common.Distribution;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.localize.Localizer;

public class Setup
    extends DefaultServerSetup
{
    private static final Logger log = LogManager.getLogger();

    /**
     * Module id to a map from config class to its cached instance; getConfig fills it and
     * reloadConfig drops a module's whole inner map.
     */
    private final ConcurrentHashMap<Integer, Map<Class<?>, Config>> configMap = new ConcurrentHashMap<Integer, Map<Class<?>, Config>>();
    /**
     * Module id to its ModuleSetup, loaded from the database on first use; a failed load stores
     * nothing, so the next call tries again.
     */
    private final ConcurrentHashMap<Integer, ModuleSetup> moduleSetupMap = new ConcurrentHashMap<Integer, ModuleSetup>();
    private final Distribution distribution;
    private final WSClient wsClient;
    /**
     * Time the settings were built; set at construction and reset on each kernel reload.
     */
    private Date initDate = new Date();
    private final Preferences bundlePreferences;
    private String applicationName;
    /**
     * Kept so a kernel reload can find the queue and database files under the same prefix again.
     */
    private final String dirName;

    public Setup(String dirName, String confName)
    {
        super(_rel(dirName, confName));
        this.dirName = dirName;
        // The database file name can be changed with the database.filename system property and
        // defaults to "database".
        final String database = System.getProperty("database.filename", "database");
        // Keys under mq. and db. are added only where the server file lacks them, so the server
        // file's values take precedence over these two files.
        addToConfig(new Preferences(_rel(dirName, "activemq")), "mq.");
        addToConfig(new Preferences(_rel(dirName, database)), "db.");

        // Copy of the merged file settings, taken before init loads the database ones; loadBundle
        // starts each reload from it.
        bundlePreferences = new Preferences(new HashMap<>(data));

        // Locales, JNDI and the queue are set up before init opens the connection pool and loads
        // module 0's settings into the map.
        Localizer.initLocales(this);
        initJNDI();
        initMQ();
        init();
        // Until this point applicationName is null, so any get made in the steps above reads keys
        // without the application prefix.
        applicationName = SetupParam.getApplicationName(this);
        distribution = new Distribution(this);
        wsClient = new WSClient(this);
        addReloadListener();
    }

    /**
     * An empty dirName leaves filName unchanged; otherwise the two are joined by a dot, e.g.
     * "conf" and "activemq" give "conf.activemq".
     */
    private static String _rel(String dirName, String filName)
    {
        return (Utils.isEmptyString(dirName) ? "" : dirName + '.') + filName;
    }

    public Preferences getBundlePreferences()
    {
        return bundlePreferences;
    }

    /**
     * A reload of the settings starts from the file settings as the start read them, with the
     * database's and the queue's added ({@link #getBundlePreferences()}), not from the server's
     * file alone.
     */
    @Override
    protected void loadBundle(Map<String, String> map)
    {
        // The field stays null until the constructor assigns it, so a call made before then reads
        // through the parent instead.
        if(bundlePreferences != null)
            map.putAll(bundlePreferences.filter(""));
        else
            super.loadBundle(map);
    }

    public Date getInitDate()
    {
        return initDate;
    }

    /**
     * Each key K under prefix that is missing from the shared map is stored with
     * System.getProperty(K) when that is set, else with the file's value; a key already in the map
     * is left as is.
     */
    public void addToConfig(Preferences preferences, String prefix)
    {
        for(Map.Entry<String, String> entry : preferences.filter(prefix).entrySet())
        {
            String key = entry.getKey();
            String value = data.get(key);
            if(value == null)
                data.put(key, System.getProperty(key, entry.getValue()));
        }
    }

    /**
     * Установка слушателя события изменения настроечных параметров модуля,
     * которое позволит "на лету" переконфигурировать настройки
     */
    private void addReloadListener()
    {
        // A failure to register is only logged, so the object is still built, but module settings
        // will then not reload on events.
        try
        {
            EventProcessor.getInstance().addListener(new EventListener<ModuleConfigModifiedEvent>()
            {
                @SuppressWarnings("resource")
                @Override
                public void notify(ModuleConfigModifiedEvent e, final EventListenerContext ctx)
                {
                    log.info("Reload config, moduleId={}", e.getModuleId());
                    // Each event takes its own pooled connection, which the finally block closes
                    // even when the reload fails.
                    final Connection con = getDBConnectionFromPool();
                    try
                    {
                        reloadConfig(con, e.getModuleId());
                    }
                    catch(Exception ex)
                    {
                        log.error("error reload config mid=" + e.getModuleId(), ex);
                    }
                    finally
                    {
                        ServerUtils.closeConnection(con);
                    }
                }
            }, ModuleConfigModifiedEvent.class);
        }
        catch(Throwable e)
        {
            log.error("error add reload listener", e);
        }
    }

    /**
     * Получение {@link Distribution}
     */
    public Distribution getDistribution()
    {
        return distribution;
    }

    /**
     * Получение {@link WSClient}
     */
    public WSClient getWSClient()
    {
        return wsClient;
    }

    private void init()
    {
        // If the pool cannot be created, only an error is logged: no database settings are loaded
        // and the trash pools are not set up.
        if(initConnectionPool())
        {
            try (Connection con = getDBConnectionFromPool();)
            {
                // Kernel settings stored for module 0 are merged into the same map that holds the
                // file settings.
                loadModuleSetup(con, 0, data);
            }
            catch(SQLException ex)
            {
                log.error(ex);
            }
            try
            {
                // A connection from getDBConnection(true) is opened and closed at once; a null
                // result is skipped.
                Connection con = getDBConnection(true);
                if(con != null)
                {
                    con.close();
                }
            }
            catch(SQLException ex)
            {
                log.error(ex);
            }
            initTrashPools();
        }
        else
        {
            log.error("error init connection pool!");
        }
    }

    /**
     * Constructor signature every config class must declare: module id, module settings and this
     * Setup.
     */
    private static final Class<?>[] getConfigClasses = new Class<?>[] { int.class, ParameterMap.class, Setup.class };

    /**
     * Shared instance set through setSetup; getSetup returns null until then.
     */
    protected static Setup instance;

    /**
     * Получение экземпляра kernel-конфига заданного класса.
     *
     * @param moduleId id модуля, для которого получаем конфиг
     * @param clazz класс конфига модуля
     * @return закэшированный или вновь созданный конфиг модуля, либо null при ошибке создания
     */
    public final <K extends Config> K getConfig(final int moduleId,
            final Class<K> clazz)
    {
        // The per-module map is created on the first request for that module, with an initial
        // capacity of 8.
        Map<Class<?>, Config> moduleMap = configMap.get(moduleId);
        if(moduleMap == null)
        {
            moduleMap = new ConcurrentHashMap<Class<?>, Config>(8);
            configMap.put(moduleId, moduleMap);
        }

        @SuppressWarnings("unchecked")
        K result = (K)moduleMap.get(clazz);
        // Nothing is cached when construction fails, so null is returned and the next call tries
        // again.
        if(result == null)
        {
            try
            {
                final Constructor<K> constr = clazz.getConstructor(getConfigClasses);
                // getConstructor finds only public constructors, and for a non-public class
                // setAccessible is still needed before newInstance can call one from here.
                if((clazz.getModifiers() & Modifier.PUBLIC) == 0) // если не публичный
                    constr.setAccessible(true);
                // The ModuleSetup from getModuleSetup fills the ParameterMap argument; for a
                // negative id it is null.
                result = constr.newInstance(moduleId, getModuleSetup(moduleId), this);
                moduleMap.put(clazz, result);
            }
            catch(InvocationTargetException e)
            {
                // For an exception thrown inside the config constructor, the cause is logged
                // rather than the reflective wrapper.
                log.error("error get config mid=" + moduleId + ", InvocationTargetException caused by:", e.getCause());
            }
            catch(Exception e)
            {
                log.error("error get config mid=" + moduleId, e);
            }
        }
        return result;
    }

    public ModuleSetup getModuleSetup(Integer moduleId)
    {
        // Negative ids give null; id 0 is the one reloadConfig treats as the kernel.
        if(moduleId > -1)
        {
            ModuleSetup moduleSetup = moduleSetupMap.get(moduleId);
            if(moduleSetup == null)
            {
                log.info("Load config for moduleId=" + moduleId);
                // The pooled connection is closed by try-with-resources; on failure the error is
                // logged and null is returned without caching.
                try (Connection con = getDBConnectionFromPool())
                {
                    moduleSetup = new ModuleSetup(con, moduleId);
                    moduleSetupMap.put(moduleId, moduleSetup);
                }
                catch(Exception e)
                {
                    log.error("error load config for moduleId=" + moduleId, e);
                }
            }
            return moduleSetup;
        }
        return null;
    }

    /**
     * Synchronized, so reloads from separate events run one at a time.
     */
    private synchronized void reloadConfig(Connection con, int mid)
    {
        // For an id above 0, only that module's caches are dropped; the next getModuleSetup or
        // getConfig rebuilds them.
        if(mid > 0)
        {
            moduleSetupMap.remove(mid);
            configMap.remove(mid);
        }
        // сброс ядерных настроечных параметров
        else
        {
            log.info("Reload kernel config...");
            // A fresh map is built from the bundle snapshot plus module 0's stored settings and is
            // then handed to updateData.
            Map<String, String> data = new HashMap<>();
            loadBundle(data);
            String database = System.getProperty("database.filename", "database");
            addToConfig(new Preferences(_rel(dirName, "activemq")), "mq.");
            addToConfig(new Preferences(_rel(dirName, database)), "db.");

            loadModuleSetup(con, 0, data);
            updateData(data);
            // Module 0's cached settings and configs are dropped once the new map is in place, so
            // the next request loads them again.
            moduleSetupMap.remove(0);
            configMap.remove(0);
            initDate = new Date();
            initTrashPools();
            // Listeners added with addActionListener receive an event whose command is "reload".
            throwActionEvent(new ActionEvent(this, 0, "reload"));
        }
    }

    public String getFolderPathParam(String paramName, String defaultValue)
    {
        return Utils.checkPath(get(paramName, defaultValue));
    }

    public String getTempDirPath()
    {
        // Without a temp.dir.path setting, the absolute path of tmp under the working directory is
        // used; a separator is always appended.
        return get("temp.dir.path", new File("tmp").getAbsolutePath()) + File.separator;
    }

    /**
     * Получает путь из настройки; системное свойство имеет приоритет
     */
    public String getPathProperty(String what, String def)
    {
        // The configured value goes through get, so the application-prefixed key is tried before
        // the plain key and def.
        return Utils.checkPath(System.getProperty(what, get(what, def)));
    }

    public static Setup getSetup()
    {
        return instance;
    }

    public static void setSetup(Setup setup)
    {
        instance = setup;
    }

    /**
     * Rebuilds the map from the bundle snapshot, then module 0's settings, then moduleId's
     * settings, and notifies listeners; the pooled connection is closed in finally, and the module
     * caches are left in place.
     */
    public void reloadConfig(int moduleId)
    {
        Connection con = null;
        try
        {
            con = getDBConnectionFromPool();
            Map<String, String> data = new HashMap<>();
            loadBundle(data);
            loadModuleSetup(con, 0, data);
            loadModuleSetup(con, moduleId, data);
            updateData(data);
            initTrashPools();
            throwActionEvent(new ActionEvent(this, 0, "reload"));
        }
        catch(Exception ex)
        {
            log.error("error reload setup+config moduleId=" + moduleId, ex);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    @Override
    public String get(String key, String def)
    {
        // With applicationName "billing", get("temp.dir.path", d) first looks up
        // "billing.temp.dir.path", then the plain key, and returns d if neither is set.
        if(applicationName != null)
        {
            String appKey = applicationName + "." + key;
            String result = super.get(appKey, null);
            if(result != null)
                return result;
        }
        return super.get(key, def);
    }

    /**
     * Created by the first addActionListener; until then throwActionEvent does nothing.
     */
    private transient List<ActionListener> actionListeners;

    public void addActionListener(ActionListener al)
    {
        if(actionListeners == null)
            actionListeners = new ArrayList<>();
        actionListeners.add(al);
    }

    public void throwActionEvent(ActionEvent e)
    {
        // Listeners run in the order they were added, on the caller's thread; an exception from
        // one stops the rest.
        if(actionListeners != null)
            for(ActionListener al : actionListeners)
                al.actionPerformed(e);
    }
}
