package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Задача для очереди запуска (таблица scheduled_task_run). В очереди хранится сериализованной,
 * {@link RunTaskDataManager} выдаёт её на исполнение, исполняет {@link #run(Connection)}.
 * Ключи уникальности (null - без ограничения): из новых задач с одним ключом очереди остаётся
 * одна, а задача с ключом параллельного исполнения ждёт, пока исполняется задача с тем же ключом.
 * Задача планового задания - класс с открытым конструктором без параметров, имя которого хранит
 * задание; перед запуском ей задаются модуль и параметры.
 */
public abstract class RunTask
    implements Serializable
{
    /**
     * The task is stored serialized in the queue; changing this value makes rows written earlier
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Код строки очереди, из которой задача прочитана.
     */
    private int queueId;

    /**
     * Код модуля (плагина) задачи планового задания.
     */
    private int moduleId;

    /**
     * Параметры задачи планового задания, как их хранит задание.
     */
    private String params;

    public int getQueueId()
    {
        return queueId;
    }

    public void setQueueId( int queueId )
    {
        this.queueId = queueId;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
    }

    public String getParams()
    {
        return params;
    }

    public void setParams( String params )
    {
        this.params = params;
    }

    /**
     * Описание задачи для списка очереди.
     */
    public abstract String getDescription();

    /**
     * null: any number of such tasks may stay queued at once.
     */
    public String getUniqueKeyQueue()
    {
        return null;
    }

    /**
     * null: the task runs alongside any other task.
     */
    public String getUniqueKeyParallel()
    {
        return null;
    }

    /**
     * Исполнение задачи на соединении исполнителя; фиксирует изменения исполнитель.
     */
    public abstract void run( Connection con )
        throws Exception;
}
