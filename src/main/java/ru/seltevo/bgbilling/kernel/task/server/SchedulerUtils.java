package ru.seltevo.bgbilling.kernel.task.server;

import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;

/**
 * Утилиты планировщика заданий.
 */
public class SchedulerUtils
{
    /**
     * Можно ли запустить задачу: её модуль (экземпляр moduleId, 0 - ядро) или плагин (установленный
     * компонент с кодом moduleId) есть на сервере, и класс задачи className загружается.
     * Параметры задачи params на проверку не влияют.
     */
    public static boolean checkExistModule( boolean plugin, int moduleId, String className, String params )
    {
        // A plugin is looked up by a UID equal to moduleId; a module is looked up in ModuleCache.
        if( plugin ? BGPluginManagerServer.getManager().getPluginByUID( moduleId ) == null : ModuleCache.getInstance().getModule( moduleId ) == null )
        {
            return false;
        }

        try
        {
            DynamicClassManager.getInstance().loadClass( className );
            return true;
        }
        catch( Exception | LinkageError e )
        {
            // Exception covers a class that cannot be found, and LinkageError covers one that
            // fails to link. Both mean the task cannot run.
            return false;
        }
    }
}
