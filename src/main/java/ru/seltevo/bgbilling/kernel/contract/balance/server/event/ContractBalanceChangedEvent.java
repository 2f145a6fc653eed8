/*
 * Event describing a monthly change to one contract's balance, by change type and amount. The
 * public Date constructors pass through a private LocalDate constructor that splits off the year
 * and month for the main constructor. The day of the date is discarded.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

import ru.seltevo.common.TimeUtils;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменился баланс договора за месяц. Тип изменения: 2 - наработка (contract_account), 3 - платежи,
 * 4 - расходы, 5 - резерв, 6 - закрытие резерва; summa - сумма изменения.
 */
public class ContractBalanceChangedEvent
    extends Event
{
    private final int type;
    private final int year;
    private final int month;
    private final BigDecimal summa;

    public ContractBalanceChangedEvent( int contractId, int type, int year, int month, BigDecimal summa )
    {
        super( 0, contractId, 0 );
        this.type = type;
        this.year = year;
        this.month = month;
        this.summa = summa;
    }

    /**
     * Изменение в текущем месяце.
     */
    public ContractBalanceChangedEvent( int contractId, int type, BigDecimal summa )
    {
        // The month is taken from the moment the event is built, not from when it is handled.
        this( contractId, type, new Date(), summa );
    }

    /**
     * Изменение в месяце даты date.
     */
    public ContractBalanceChangedEvent( int contractId, int type, Date date, BigDecimal summa )
    {
        // The Date is converted by TimeUtils before the year and month are split off. The private
        // LocalDate constructor is therefore reachable only through this step.
        this( contractId, type, TimeUtils.convertDateToLocalDate( date ), summa );
    }

    private ContractBalanceChangedEvent( int contractId, int type, LocalDate date, BigDecimal summa )
    {
        // getMonthValue is 1-based, so a date in March stores month 3.
        this( contractId, type, date.getYear(), date.getMonthValue(), summa );
    }

    public int getType()
    {
        return type;
    }

    public int getYear()
    {
        return year;
    }

    public int getMonth()
    {
        return month;
    }

    public BigDecimal getSumma()
    {
        return summa;
    }
}
