/*
 * Holds one row of the run queue: a description, whether the task has already been taken for
 * execution, and its start time as a Date.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Задача в очереди запуска (строка таблицы scheduled_task_run).
 */
public class RunningTask
    extends Id
{
    private String description;

    /**
     * true - задача взята на исполнение, false - ожидает в очереди.
     */
    private boolean executed;

    /**
     * When the task starts; uses java.util.Date, unlike the LocalDateTime in BGFutureTask.
     */
    private Date startTime;

    @Override
    public RunningTask setId( int id )
    {
        super.setId( id );
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public RunningTask setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public boolean isExecuted()
    {
        return executed;
    }

    public RunningTask setExecuted( boolean executed )
    {
        this.executed = executed;
        return this;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public RunningTask setStartTime( Date startTime )
    {
        this.startTime = startTime;
        return this;
    }
}
