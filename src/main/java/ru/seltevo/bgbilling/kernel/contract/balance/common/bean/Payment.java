/*
 * Payment record that adds a module, a transaction id and free data to the shared balance fields;
 * its setters return Payment for chaining. clone makes a shallow copy through Object.clone, so the
 * copy shares the original's Date, BigDecimal and String objects.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

/**
 * Платёж по договору (строка таблицы contract_payment).
 */
public class Payment
    extends AbstractBalanceBean<Payment>
    implements Cloneable
{
    /**
     * Модуль, через который принят платёж; null - не указан.
     */
    private Integer moduleId;

    private String transactionId;

    private String data;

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

    public String getData()
    {
        return data;
    }

    public Payment setData( String data )
    {
        this.data = data;
        return this;
    }

    @Override
    public Payment clone()
    {
        try
        {
            return (Payment)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // Object.clone throws this only for classes that are not Cloneable, and this class is
            // Cloneable. Rethrowing it unchecked spares callers of clone from catching it.
            throw new IllegalStateException( e );
        }
    }
}
