/*
 * Record of one change to a contract limit: the contract, the time, the author, the new limit
 * value, a comment and how many days the change covers. Each setter returns this, so a record can
 * be built in one chain, for example new ContractLimitLog().setContractId(5).setDays(3). Nothing
 * is validated: the int fields stay 0 and the object fields stay null until they are set.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Запись журнала изменений лимита договора (строка таблицы log_contract_limit).
 */
public class ContractLimitLog
    extends Id
{
    /**
     * Contract whose limit changed.
     */
    private int contractId;

    /**
     * Moment the change was made.
     */
    private Date date;

    private int userId;

    private String userName;

    /**
     * Новое значение лимита.
     */
    private BigDecimal limitValue;

    /**
     * Free text entered with the change. It is null unless set.
     */
    private String comment;

    /**
     * На сколько дней изменён лимит.
     */
    private int days;

    public int getContractId()
    {
        return contractId;
    }

    public ContractLimitLog setContractId( int contractId )
    {
        this.contractId = contractId;
        // Returning this is what makes chaining work, and every setter in this class does the
        // same.
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public ContractLimitLog setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ContractLimitLog setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public String getUserName()
    {
        return userName;
    }

    public ContractLimitLog setUserName( String userName )
    {
        this.userName = userName;
        return this;
    }

    public BigDecimal getLimitValue()
    {
        return limitValue;
    }

    public ContractLimitLog setLimitValue( BigDecimal limitValue )
    {
        this.limitValue = limitValue;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractLimitLog setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getDays()
    {
        return days;
    }

    public ContractLimitLog setDays( int days )
    {
        this.days = days;
        return this;
    }
}
