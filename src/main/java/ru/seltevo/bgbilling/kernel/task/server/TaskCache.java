package ru.seltevo.bgbilling.kernel.task.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;

/**
 * Кэш плановых заданий: описания классов заданий по именам классов. Задания дают модули, поэтому
 * после изменения модулей кэш сбрасывается ({@link #reloadTasks()}) и заполняется заново.
 */
public class TaskCache
{
    /**
     * Created eagerly, so every caller shares one cache from class load on.
     */
    private static final TaskCache instance = new TaskCache();

    private final Map<String, String> taskDescriptions = new ConcurrentHashMap<>();

    public static TaskCache getInstance()
    {
        return instance;
    }

    /**
     * Описание задачи класса className ({@link RunTask#getDescription()}) или null, если класс
     * не загружается или не является задачей.
     */
    public String getTaskDescription( String className )
    {
        if( className == null )
        {
            return null;
        }
        // ConcurrentHashMap stores nothing when the function returns null, so a class that failed
        // to load is tried again on every call.
        return taskDescriptions.computeIfAbsent( className, name -> {
            // LinkageError is caught too, so a class that is missing or broken after a module
            // change gives null instead of an error.
            try
            {
                return DynamicClassManager.getInstance().newInstance( RunTask.class, name ).getDescription();
            }
            catch( BGException | RuntimeException | LinkageError e )
            {
                return null;
            }
        } );
    }

    public void reloadTasks()
    {
        // Descriptions are not rebuilt here; each is loaded again on its next lookup.
        taskDescriptions.clear();
    }
}
