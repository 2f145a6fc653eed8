/*
 * Mutable bean for one fund reserve of a contract, filled by ReserveDao from a row: period holds
 * the start and planned end (date1, date2), dateClose the real close time, and sum the amount
 * taken off the balance while the reserve is open.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

/**
 * Резерв средств договора (строка таблицы contract_reserve): действует с начала периода до
 * закрытия (dateClose) и уменьшает доступный баланс.
 */
public class Reserve
    extends Id
{
    private int contractId;

    private int typeId;

    /**
     * Counted by ReserveDao.getReserveSumByDate only while date1 is at or before the moment and
     * dateClose is null or later.
     */
    private BigDecimal sum;

    /**
     * Must be set before saving, because ReserveDao.updateImpl reads both its ends.
     */
    private Period period;

    private Date dateClose;

    private String comment;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }

    public Period getPeriod()
    {
        return period;
    }

    public void setPeriod( Period period )
    {
        this.period = period;
    }

    /**
     * Время закрытия резерва; null - резерв действует.
     */
    public Date getDateClose()
    {
        return dateClose;
    }

    public void setDateClose( Date dateClose )
    {
        this.dateClose = dateClose;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }
}
