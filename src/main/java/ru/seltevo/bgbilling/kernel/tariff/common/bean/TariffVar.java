/*
 * Carries one tariff variable: the plan it belongs to, its value type, the module whose nodes use
 * it and its default value. Setters return the same object so a variable can be filled by one
 * chained expression.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифная переменная (таблица tariff_vars): значение, которое узлы дерева тарифа берут по её
 * коду. Переменная плана 0 - общая для всех планов.
 */
public class TariffVar
    extends IdTitle
{
    /**
     * A value of 0 is the shared case from the class comment, so code treating this as a concrete
     * plan id has to handle 0 separately.
     */
    private int tariffPlanId;
    /**
     * Stays null until setType is called; TariffVarType.getTariffVarTypeByCode also returns null
     * for an unknown code, and that null would be stored here unchanged.
     */
    private TariffVarType type;
    /** Модуль, для узлов которого задана переменная. */
    private int moduleId;
    private String defaultValue;

    @Override
    public TariffVar setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public TariffVar setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public int getTariffPlanId()
    {
        return tariffPlanId;
    }

    public TariffVar setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
        return this;
    }

    public TariffVarType getType()
    {
        return type;
    }

    public TariffVar setType( TariffVarType type )
    {
        this.type = type;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public TariffVar setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public TariffVar setDefaultValue( String defaultValue )
    {
        this.defaultValue = defaultValue;
        return this;
    }
}
