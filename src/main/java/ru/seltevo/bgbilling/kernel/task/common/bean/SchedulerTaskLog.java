/*
 * Holds one scheduler run log record. Scheduler fills it after a queued task ends, using the
 * package id, or 0 for a queue task that is not from a package. It also records the description
 * and both timestamps from System.currentTimeMillis.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Запуск задачи планировщика (строка таблицы scheduled_task_log): плановое задание (0 - задача
 * очереди не из задания), начало и конец работы в миллисекундах от 1970 года.
 */
public class SchedulerTaskLog
    extends Id
{
    private int taskId;

    private String taskTitle;

    /**
     * Milliseconds since 1970. The duration is finishTime minus startTime, so 1000 and 4500 give
     * 3.5 seconds.
     */
    private long startTime;

    /**
     * Recorded after the task's own commit or rollback and after the task is removed from the
     * queue.
     */
    private long finishTime;

    @Override
    public SchedulerTaskLog setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getTaskId()
    {
        return taskId;
    }

    public SchedulerTaskLog setTaskId( int taskId )
    {
        this.taskId = taskId;
        return this;
    }

    public String getTaskTitle()
    {
        return taskTitle;
    }

    public SchedulerTaskLog setTaskTitle( String taskTitle )
    {
        this.taskTitle = taskTitle;
        return this;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public SchedulerTaskLog setStartTime( long startTime )
    {
        this.startTime = startTime;
        return this;
    }

    public long getFinishTime()
    {
        return finishTime;
    }

    public SchedulerTaskLog setFinishTime( long finishTime )
    {
        this.finishTime = finishTime;
        return this;
    }
}
