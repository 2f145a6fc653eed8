/*
 * Holds a payment's extra key/value data in a mutable HashMap that getInfo returns directly, so
 * callers add entries to that map itself. The constructors differ only in whether the payment id
 * and the record's own id are set; any id left unset stays 0.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.model.Id;

/**
 * Дополнительные сведения платежа: значения по ключам (строки таблицы payment_info).
 */
public class PaymentInfo
    extends Id
{
    private int paymentId;

    private Map<String, String> info = new HashMap<>();

    public PaymentInfo()
    {
    }

    /**
     * Новые сведения платежа paymentId.
     */
    public PaymentInfo( int paymentId )
    {
        this.paymentId = paymentId;
    }

    public PaymentInfo( int id, int paymentId )
    {
        setId( id );
        this.paymentId = paymentId;
    }

    public int getPaymentId()
    {
        return paymentId;
    }

    public void setPaymentId( int paymentId )
    {
        this.paymentId = paymentId;
    }

    public Map<String, String> getInfo()
    {
        return info;
    }

    public void setInfo( Map<String, String> info )
    {
        // Replaces the map itself; after passing null, getInfo returns null.
        this.info = info;
    }
}
