package ru.seltevo.bgbilling.kernel.task.server;

import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;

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
        if( plugin )
        {
            boolean exist = false;
            for( BGInstalledModule installedModule : ModuleCache.getInstance().getInstalledPlugins() )
            {
                exist |= installedModule.getId() == moduleId;
            }
            if( !exist )
            {
                return false;
            }
        }
        else if( ModuleCache.getInstance().getModule( moduleId ) == null )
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
            return false;
        }
    }
}
