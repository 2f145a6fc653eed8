/*
 * Holds a periodic task that has not been started, with its description and the number of runs
 * still waiting.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Незапущенная периодическая задача (строка таблицы scheduled_periodic_run): сколько её запусков
 * ждёт.
 */
public class PeriodicTask
    extends Id
{
    private String description;

    /**
     * The number of runs of this task still waiting.
     */
    private int amount;

    @Override
    public PeriodicTask setId( int id )
    {
        super.setId( id );
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public PeriodicTask setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public int getAmount()
    {
        return amount;
    }

    public PeriodicTask setAmount( int amount )
    {
        this.amount = amount;
        return this;
    }
}
