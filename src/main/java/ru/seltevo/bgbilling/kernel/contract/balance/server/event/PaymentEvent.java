/*
 * Event raised for a contract payment, flagging whether it was added or edited.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Зарегистрирован или изменён платёж по договору.
 */
public class PaymentEvent
    extends Event
{
    private final Payment payment;

    /**
     * Платёж изменён, а не добавлен.
     */
    private final boolean edit;

    public PaymentEvent( int userId, Payment payment )
    {
        // Without the flag, the payment counts as newly added.
        this( userId, payment, false );
    }

    public PaymentEvent( int userId, Payment payment, boolean edit )
    {
        // The contract id is read from the payment, so a null payment fails here with a
        // NullPointerException.
        super( 0, payment.getContractId(), userId );
        this.payment = payment;
        this.edit = edit;
    }

    public Payment getPayment()
    {
        return payment;
    }

    public boolean isEdit()
    {
        return edit;
    }
}
