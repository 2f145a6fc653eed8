/*
 * Builds rows of a balance detail listing from payments, charges, accruals, reserves, and opening
 * or closing balances. Every source constructor delegates to the (type, date, sum) constructor,
 * which first sets sumAfterChange to the sum itself, as needed for balance rows. compareTo orders
 * rows by date. toSetSumAfterChange returns the new running balance, so its result can be passed
 * into the next row.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Строка детализации баланса договора. Вид строки (type): 2 - наработка, 3 - платёж, 4 - расход
 * или возврат, 5 - резерв, 6 - закрытие резерва, 7 - входящий остаток, 8 - исходящий остаток.
 * Платёж и закрытие резерва увеличивают баланс, наработка, расход и резерв - уменьшают.
 */
public class BalanceDetailItem
    implements Comparable<BalanceDetailItem>
{
    private int type;

    private Date date;

    private String contractTitle;

    private String typeTitle;

    private String comment;

    private BigDecimal sum;

    /**
     * Balance after this row; for balance rows (types 7 and 8) it equals the sum itself.
     */
    private BigDecimal sumAfterChange;

    public BalanceDetailItem()
    {
    }

    /**
     * Остаток (7 - входящий, 8 - исходящий) на дату.
     */
    public BalanceDetailItem( int type, Date date, BigDecimal sum )
    {
        this.type = type;
        this.date = date;
        this.sum = sum;
        this.sumAfterChange = sum;
    }

    /**
     * Платёж (3) или расход (4).
     */
    public BalanceDetailItem( AbstractBalanceBean<?> bean, String contractTitle, String typeTitle )
    {
        // Any bean that is not a Payment, a Charge included, becomes type 4.
        this( bean instanceof Payment ? 3 : 4, bean.getDate(), bean.getSum() );
        this.contractTitle = contractTitle;
        this.typeTitle = typeTitle;
        this.comment = bean.getComment();
    }

    public BalanceDetailItem( ContractAccount account, String contractTitle, String serviceTitle )
    {
        this( 2, account.getDate(), account.getSum() );
        this.contractTitle = contractTitle;
        this.typeTitle = serviceTitle;
    }

    /**
     * Резерв (5, на дату начала) или его закрытие (6, на дату закрытия).
     */
    public BalanceDetailItem( Reserve reserve, int type, String contractTitle, String reserveTypeTitle )
    {
        // Any type other than 5 takes the close date, so a closed reserve needs type 6.
        this( type, type == 5 ? reserve.getPeriod().getDateFrom() : reserve.getDateClose(), reserve.getSum() );
        this.contractTitle = contractTitle;
        this.typeTitle = reserveTypeTitle;
        this.comment = reserve.getComment();
    }

    /**
     * Запоминает баланс после этой строки при балансе before до неё.
     *
     * @return баланс после строки
     */
    public BigDecimal toSetSumAfterChange( BigDecimal before )
    {
        // Types 3 and 6 add and every other type subtracts; for example, before 100 gives 130
        // after a payment of 30 and 70 after a charge of 30. On a type 7 or 8 row it also
        // subtracts. A null before or sum throws NullPointerException.
        sumAfterChange = type == 3 || type == 6 ? before.add( sum ) : before.subtract( sum );
        return sumAfterChange;
    }

    /**
     * Порядок по дате.
     */
    @Override
    public int compareTo( BalanceDetailItem item )
    {
        // A null date on either row throws NullPointerException; rows with equal dates compare as
        // 0.
        return date.compareTo( item.date );
    }

    public int getType()
    {
        return type;
    }

    public void setType( int type )
    {
        this.type = type;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public void setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
    }

    public String getTypeTitle()
    {
        return typeTitle;
    }

    public void setTypeTitle( String typeTitle )
    {
        this.typeTitle = typeTitle;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }

    public BigDecimal getSumAfterChange()
    {
        return sumAfterChange;
    }

    public void setSumAfterChange( BigDecimal sumAfterChange )
    {
        this.sumAfterChange = sumAfterChange;
    }
}
