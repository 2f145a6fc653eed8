package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.common.model.Id;

/**
 * Плановое задание (строка таблицы scheduled_tasks) для запуска: расписание масками месяцев (mm),
 * дней месяца (dm), дней недели (dw), часов (hh) и минут (min) и задачи, которые оно запускает.
 * В маске значение v задаёт бит v - 1 (месяцы с 1, дни месяца с 1, дни недели с понедельника - 1),
 * для часов и минут - бит v; маска 0 - любое значение.
 */
public class TaskData
    extends Id
{
    private final int mm;

    private final int dm;

    private final int dw;

    private final int hh;

    /**
     * long, because minutes use bits 0 to 59, which do not fit in an int.
     */
    private final long min;

    /**
     * Empty by default, so a task with no dependents runs nothing.
     */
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

    /**
     * Приходится ли минута time на расписание задания.
     */
    public boolean isTime( LocalDateTime time )
    {
        // Example: 15 March, a Friday, at 10:30 checks bit 2 of mm, 14 of dm, 4 of dw, 10 of hh
        // and 30 of min.
        return match( mm, time.getMonthValue() - 1 )
               && match( dm, time.getDayOfMonth() - 1 )
               && match( dw, time.getDayOfWeek().getValue() - 1 )
               && match( hh, time.getHour() )
               && match( min, time.getMinute() );
    }

    private static boolean match( long mask, int bit )
    {
        // 1L keeps shifts up to 59 within 64 bits; with an int the shift would wrap modulo 32.
        return mask == 0 || (mask & (1L << bit)) != 0;
    }

    public List<DependentTask> getDependentTasks()
    {
        return dependentTasks;
    }

    public TaskData setDependentTasks( List<DependentTask> dependentTasks )
    {
        // The list is kept as given, not copied.
        this.dependentTasks = dependentTasks;
        return this;
    }
}
