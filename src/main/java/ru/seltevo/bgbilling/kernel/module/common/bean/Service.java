/*
 * Data holder for one service of a module instance: the owning module id, a usage flag, the unit,
 * configuration text and the active period, with id and title inherited from IdTitle. Every setter
 * returns this, so a service can be filled in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Услуга модуля (строка таблицы service).
 */
public class Service
    extends IdTitle
{
    /**
     * Id of the module instance that the service belongs to.
     */
    private int moduleId;

    /**
     * Услуга используется.
     */
    private boolean using;

    /**
     * Единица измерения услуги.
     */
    private int unit;

    /**
     * Configuration kept as text; this class does not parse it.
     */
    private String config;

    /**
     * Период, в который услуга действует; открытые границы - null.
     */
    private Period activePeriod;

    /**
     * The overrides only narrow the return type to Service; storage stays in IdTitle.
     */
    @Override
    public Service setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public Service setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public Service setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public boolean isUsing()
    {
        return using;
    }

    public Service setUsing( boolean using )
    {
        this.using = using;
        return this;
    }

    public int getUnit()
    {
        return unit;
    }

    public Service setUnit( int unit )
    {
        this.unit = unit;
        return this;
    }

    public String getConfig()
    {
        return config;
    }

    public Service setConfig( String config )
    {
        this.config = config;
        return this;
    }

    public Period getActivePeriod()
    {
        return activePeriod;
    }

    public Service setActivePeriod( Period activePeriod )
    {
        this.activePeriod = activePeriod;
        return this;
    }
}
