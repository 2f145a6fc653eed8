package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;

/**
 * Баланс договора за месяц (строка таблицы contract_balance): входящий остаток (summa1), приход
 * (summa2), наработка (summa3), расход (summa4), а также сумма резерва текущего месяца.
 */
public class ContractBalance
{
    private int year;

    private int month;

    /**
     * incomingSaldo, payments, accounts and charges start null and must all be set before
     * toBalance is called.
     */
    private BigDecimal incomingSaldo;

    private BigDecimal payments;

    private BigDecimal accounts;

    private BigDecimal charges;

    /**
     * Резерв задаётся только для текущего месяца, иначе ноль.
     */
    private BigDecimal reserve = BigDecimal.ZERO;

    public int getYear()
    {
        return year;
    }

    public void setYear( int year )
    {
        this.year = year;
    }

    /**
     * Месяц, 1..12.
     */
    public int getMonth()
    {
        return month;
    }

    public void setMonth( int month )
    {
        this.month = month;
    }

    public BigDecimal getIncomingSaldo()
    {
        return incomingSaldo;
    }

    public void setIncomingSaldo( BigDecimal incomingSaldo )
    {
        this.incomingSaldo = incomingSaldo;
    }

    public BigDecimal getPayments()
    {
        return payments;
    }

    public void setPayments( BigDecimal payments )
    {
        this.payments = payments;
    }

    public BigDecimal getAccounts()
    {
        return accounts;
    }

    public void setAccounts( BigDecimal accounts )
    {
        this.accounts = accounts;
    }

    public BigDecimal getCharges()
    {
        return charges;
    }

    public void setCharges( BigDecimal charges )
    {
        this.charges = charges;
    }

    public BigDecimal getReserve()
    {
        return reserve;
    }

    public void setReserve( BigDecimal reserve )
    {
        this.reserve = reserve;
    }

    /**
     * Исходящий остаток месяца без учёта резерва: входящий остаток + приход - наработка - расход.
     */
    public BigDecimal toBalanceWithoutReserves()
    {
        // Any null component throws NullPointerException. For example, 100 + 50 - 30 - 20 = 100.
        return incomingSaldo.add( payments ).subtract( accounts ).subtract( charges );
    }

    /**
     * Доступный остаток: исходящий остаток за вычетом резерва (как BalanceDao.getBalance).
     */
    public BigDecimal toBalance()
    {
        // With reserve 15, the example above gives 85. An explicitly set null reserve throws.
        return toBalanceWithoutReserves().subtract( reserve );
    }
}
