package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Наработка договора по услуге за месяц (строка таблицы contract_account); date - первое число
 * месяца.
 */
public class ContractAccount
{
    private final int contractId;

    private final Date date;

    private final BigDecimal sum;

    private final int serviceId;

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

    public Date getDate()
    {
        return date;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public int getServiceId()
    {
        return serviceId;
    }
}
