package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Платёж по договору (строка таблицы contract_payment).
 */
public class Payment
    extends Id
{
    private int contractId;

    /**
     * Тип платежа (pt).
     */
    private int typeId;

    private Date date;

    private BigDecimal sum;

    private String comment;

    private int userId;

    /**
     * Модуль, через который принят платёж; null - не указан.
     */
    private Integer moduleId;

    private String transactionId;

    private Date timeChange;

    private String data;

    @Override
    public Payment setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public Payment setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public Payment setTypeId( int typeId )
    {
        this.typeId = typeId;
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public Payment setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public Payment setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public Payment setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public Payment setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public Integer getModuleId()
    {
        return moduleId;
    }

    public Payment setModuleId( Integer moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public Payment setTransactionId( String transactionId )
    {
        this.transactionId = transactionId;
        return this;
    }

    /**
     * Время последнего изменения записи (lm).
     */
    public Date getTimeChange()
    {
        return timeChange;
    }

    public Payment setTimeChange( Date timeChange )
    {
        this.timeChange = timeChange;
        return this;
    }

    public String getData()
    {
        return data;
    }

    public Payment setData( String data )
    {
        this.data = data;
        return this;
    }
}
