package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифный план в группе тарифных планов (таблица tariff_group_tariff): код и название плана,
 * период, в который план доступен в группе, и комментарий.
 */
public class TariffGroupTariff
    extends IdTitle
{
    /**
     * The bounds of the availability period. Nothing here checks that date1 is not after date2.
     */
    private Date date1;
    private Date date2;
    private String comment;

    public Date getDate1()
    {
        return date1;
    }

    public TariffGroupTariff setDate1( Date date1 )
    {
        this.date1 = date1;
        return this;
    }

    public Date getDate2()
    {
        return date2;
    }

    public TariffGroupTariff setDate2( Date date2 )
    {
        this.date2 = date2;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public TariffGroupTariff setComment( String comment )
    {
        this.comment = comment;
        return this;
    }
}
