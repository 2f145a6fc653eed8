/*
 * Common fields of a contract payment or charge record, with fluent setters typed by the
 * self-referencing parameter T. Each setter assigns its field and returns self(). A chain such as
 * new Charge().setContractId(5).setSum(x) therefore stays typed as Charge, and subclass setters
 * remain reachable after base ones.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Запись баланса договора за дату: платёж или расход. Сеттеры возвращают саму запись (T).
 */
public abstract class AbstractBalanceBean<T extends AbstractBalanceBean<T>>
    extends Id
{
    private int contractId;

    /**
     * Тип платежа или расхода (pt).
     */
    private int typeId;

    private Date date;

    private BigDecimal sum;

    private String comment;

    private int userId;

    private Date timeChange;

    @SuppressWarnings( "unchecked" )
    protected T self()
    {
        // The unchecked cast holds only while each subclass passes itself as T, as Charge and
        // Payment do.
        return (T)this;
    }

    /**
     * Overrides the inherited id setter only to narrow its return type to T for chaining.
     */
    @Override
    public T setId( int id )
    {
        super.setId( id );
        return self();
    }

    public int getContractId()
    {
        return contractId;
    }

    public T setContractId( int contractId )
    {
        this.contractId = contractId;
        return self();
    }

    public int getTypeId()
    {
        return typeId;
    }

    public T setTypeId( int typeId )
    {
        this.typeId = typeId;
        return self();
    }

    public Date getDate()
    {
        return date;
    }

    public T setDate( Date date )
    {
        this.date = date;
        return self();
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public T setSum( BigDecimal sum )
    {
        this.sum = sum;
        return self();
    }

    public String getComment()
    {
        return comment;
    }

    public T setComment( String comment )
    {
        this.comment = comment;
        return self();
    }

    public int getUserId()
    {
        return userId;
    }

    public T setUserId( int userId )
    {
        this.userId = userId;
        return self();
    }

    /**
     * Время последнего изменения записи (lm).
     */
    public Date getTimeChange()
    {
        return timeChange;
    }

    public T setTimeChange( Date timeChange )
    {
        this.timeChange = timeChange;
        return self();
    }
}
