/*
 * Plain holder pairing a contract id with an amount, with no checks on either; until set, the id
 * is 0 and the amount is null.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;

/**
 * Сумма, переносимая с супердоговора на его субдоговор.
 */
public class BalanceDistributeData
{
    private int contractId;

    private BigDecimal amout;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public BigDecimal getAmout()
    {
        return amout;
    }

    public void setAmout( BigDecimal amout )
    {
        this.amout = amout;
    }
}
