package ru.seltevo.bgbilling.kernel.task.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Кэш плановых заданий: описания классов заданий по именам классов. Задания дают модули, поэтому
 * после изменения модулей кэш сбрасывается ({@link #reloadTasks()}) и заполняется заново.
 */
public class TaskCache
{
    private static final TaskCache instance = new TaskCache();

    private final Map<String, String> taskDescriptions = new ConcurrentHashMap<>();

    public static TaskCache getInstance()
    {
        return instance;
    }

    public void reloadTasks()
    {
        taskDescriptions.clear();
    }
}
