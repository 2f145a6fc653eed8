/*
 * Holds one group of tariff plans with its transfer settings, position and domain, plus a list of
 * the plans it offers, each with its availability period and comment. Setters return the same
 * object, so a group can be built in one chained expression, and addPlanList appends to the list
 * the group already holds.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа тарифных планов (таблица tariff_group) с её планами.
 */
public class TariffGroup
    extends IdTitle
{
    /** Режим перехода между планами группы (колонка tm). */
    private int transferMode;
    /** На сколько дней вперёд можно планировать переход (колонка df). */
    private int daysForward;
    private int pos;
    private int domainId;
    /**
     * Starts as an empty ArrayList, so addPlanList works on a new group without a setPlanList
     * call; getPlanList returns this same list, so changes made through it show up in the group.
     */
    private List<TariffGroupTariff> planList = new ArrayList<>();

    /**
     * Overridden only to return TariffGroup, so chained setter calls keep this type.
     */
    @Override
    public TariffGroup setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public TariffGroup setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public int getTransferMode()
    {
        return transferMode;
    }

    public TariffGroup setTransferMode( int transferMode )
    {
        this.transferMode = transferMode;
        return this;
    }

    public int getDaysForward()
    {
        return daysForward;
    }

    public TariffGroup setDaysForward( int daysForward )
    {
        this.daysForward = daysForward;
        return this;
    }

    public int getPos()
    {
        return pos;
    }

    public TariffGroup setPos( int pos )
    {
        this.pos = pos;
        return this;
    }

    public int getDomainId()
    {
        return domainId;
    }

    public TariffGroup setDomainId( int domainId )
    {
        this.domainId = domainId;
        return this;
    }

    public List<TariffGroupTariff> getPlanList()
    {
        return planList;
    }

    /**
     * Replaces the list reference; addPlanList then adds to the given list directly, so it must
     * not be null if addPlanList is called afterwards.
     */
    public TariffGroup setPlanList( List<TariffGroupTariff> planList )
    {
        this.planList = planList;
        return this;
    }

    /**
     * Добавляет в группу план с периодом его доступности.
     */
    public void addPlanList( int tariffId, String title, Date date1, Date date2, String comment )
    {
        // TariffGroupTariff does not override setId and setTitle, so they are called as separate
        // statements rather than chained; duplicate tariffId values are not checked, and each call
        // adds another entry.
        TariffGroupTariff plan = new TariffGroupTariff().setDate1( date1 ).setDate2( date2 ).setComment( comment );
        plan.setId( tariffId );
        plan.setTitle( title );
        planList.add( plan );
    }
}
