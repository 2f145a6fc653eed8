/*
 * Holds one scheduled package task. Its schedule is a set of bit masks, where 0 means any value,
 * and it also has a validity period, a status, a priority and an ordered list of tasks.
 * SchedulerTaskPanel turns the masks and the task list into table text. Setters return this for
 * chaining, including the overridden setId.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.util.List;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

/**
 * Пакетное плановое задание (строка таблицы scheduled_tasks): расписание масками месяцев, дней
 * месяца, дней недели, часов и минут (бит значения, 0 - любое значение), период действия, статус,
 * приоритет и задачи, которые задание запускает по порядку.
 */
public class PackageTaskData
    extends Id
{
    /**
     * Month, day of month, day of week and hour masks fit in an int, since the largest needs 31
     * bits.
     */
    private int month;

    private int day;

    private int dayOfWeek;

    private int hour;

    /**
     * Kept as a long because one bit per minute needs 60 bits, more than an int holds.
     */
    private long min;

    /**
     * May be null, and the panel then shows an empty cell.
     */
    private Period period;

    /**
     * New tasks created from the panel start as ENABLE.
     */
    private TaskStatus taskStatus;

    private int priority;

    private String comment;

    /**
     * The tasks in the order the package runs them. The list may be null, and the panel then shows
     * an empty cell.
     */
    private List<DependentTask> dependentTasks;

    @Override
    public PackageTaskData setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getMonth()
    {
        return month;
    }

    public PackageTaskData setMonth( int month )
    {
        this.month = month;
        return this;
    }

    public int getDay()
    {
        return day;
    }

    public PackageTaskData setDay( int day )
    {
        this.day = day;
        return this;
    }

    public int getDayOfWeek()
    {
        return dayOfWeek;
    }

    public PackageTaskData setDayOfWeek( int dayOfWeek )
    {
        this.dayOfWeek = dayOfWeek;
        return this;
    }

    public int getHour()
    {
        return hour;
    }

    public PackageTaskData setHour( int hour )
    {
        this.hour = hour;
        return this;
    }

    public long getMin()
    {
        return min;
    }

    public PackageTaskData setMin( long min )
    {
        this.min = min;
        return this;
    }

    public Period getPeriod()
    {
        return period;
    }

    public PackageTaskData setPeriod( Period period )
    {
        this.period = period;
        return this;
    }

    public TaskStatus getTaskStatus()
    {
        return taskStatus;
    }

    public PackageTaskData setTaskStatus( TaskStatus taskStatus )
    {
        this.taskStatus = taskStatus;
        return this;
    }

    public int getPriority()
    {
        return priority;
    }

    public PackageTaskData setPriority( int priority )
    {
        this.priority = priority;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public PackageTaskData setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public List<DependentTask> getDependentTasks()
    {
        return dependentTasks;
    }

    public PackageTaskData setDependentTasks( List<DependentTask> dependentTasks )
    {
        this.dependentTasks = dependentTasks;
        return this;
    }
}
