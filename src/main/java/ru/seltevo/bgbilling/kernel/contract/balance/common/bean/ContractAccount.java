/*
 * Plain value of one accrual: contract, date, sum and service. Fields can be set all at once
 * through the four-argument constructor or one by one after the no-argument one. BalanceDetailItem
 * turns it into a type 2 row and reads only its date and sum.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Наработка договора по услуге за месяц (строка таблицы contract_account); date - первое число
 * месяца.
 */
public class ContractAccount
{
    private int contractId;

    private Date date;

    private BigDecimal sum;

    private int serviceId;

    public ContractAccount()
    {
    }

    /**
     * Stores the arguments as given, without checks, so date and sum may be null.
     */
    public ContractAccount( int contractId, Date date, BigDecimal sum, int serviceId )
    {
        this.contractId = contractId;
        this.date = date;
        this.sum = sum;
        this.serviceId = serviceId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public void setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
    }
}
