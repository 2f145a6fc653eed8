package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Задача для очереди запуска (таблица scheduled_task_run). В очереди хранится сериализованной,
 * {@link RunTaskDataManager} выдаёт её на исполнение, исполняет {@link #run(Connection)}.
 * Ключи уникальности (null - без ограничения): из новых задач с одним ключом очереди остаётся
 * одна, а задача с ключом параллельного исполнения ждёт, пока исполняется задача с тем же ключом.
 */
public abstract class RunTask
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Код строки очереди, из которой задача прочитана.
     */
    private int queueId;

    public int getQueueId()
    {
        return queueId;
    }

    public void setQueueId( int queueId )
    {
        this.queueId = queueId;
    }

    /**
     * Описание задачи для списка очереди.
     */
    public abstract String getDescription();

    public String getUniqueKeyQueue()
    {
        return null;
    }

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
