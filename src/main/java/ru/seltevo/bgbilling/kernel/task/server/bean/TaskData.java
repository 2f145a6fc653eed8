package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.common.model.Id;

/**
 * Плановое задание (строка таблицы scheduled_tasks) для запуска: расписание масками месяцев (mm),
 * дней месяца (dm), дней недели (dw), часов (hh) и минут (min) и задачи, которые оно запускает.
 */
public class TaskData
    extends Id
{
    private final int mm;

    private final int dm;

    private final int dw;

    private final int hh;

    private final long min;

    private List<DependentTask> dependentTasks = new ArrayList<>();

    public TaskData( int mm, int dm, int dw, int hh, long min )
    {
        this.mm = mm;
        this.dm = dm;
        this.dw = dw;
        this.hh = hh;
        this.min = min;
    }

    @Override
    public TaskData setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getMm()
    {
        return mm;
    }

    public int getDm()
    {
        return dm;
    }

    public int getDw()
    {
        return dw;
    }

    public int getHh()
    {
        return hh;
    }

    public long getMin()
    {
        return min;
    }

    public List<DependentTask> getDependentTasks()
    {
        return dependentTasks;
    }

    public TaskData setDependentTasks( List<DependentTask> dependentTasks )
    {
        this.dependentTasks = dependentTasks;
        return this;
    }
}
