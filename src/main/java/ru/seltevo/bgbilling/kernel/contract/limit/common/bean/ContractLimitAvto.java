/*
 * Mutable bean for one scheduled change of a contract limit: its author, the due date, the amount
 * of the change and a status code. The setters store what they are given and check nothing. The
 * status is a raw string, and ContractLimitAvtoStatus.getStatusByCode maps it back to an enum
 * value, returning null for an unknown code.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Задача изменения лимита договора на дату (строка таблицы contract_limit_period).
 */
public class ContractLimitAvto
    extends Id
{
    /**
     * Id of the user who created the task. userName is stored beside it, so it can be shown
     * without a lookup.
     */
    private int userId;

    private String userName;

    /**
     * Date on which the change is due to apply.
     */
    private Date date;

    /**
     * Изменение лимита.
     */
    private BigDecimal value;

    /**
     * Код статуса, см. ContractLimitAvtoStatus.
     */
    private String status;

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName( String userName )
    {
        this.userName = userName;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public BigDecimal getValue()
    {
        return value;
    }

    public void setValue( BigDecimal value )
    {
        this.value = value;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }
}
