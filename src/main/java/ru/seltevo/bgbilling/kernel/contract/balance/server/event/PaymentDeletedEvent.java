/*
 * Event carrying a payment that was removed from a contract, together with the user who removed
 * it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Удалён платёж по договору.
 */
public class PaymentDeletedEvent
    extends Event
{
    private final Payment payment;

    public PaymentDeletedEvent( int userId, Payment payment )
    {
        // The contract id is read from the payment, so the payment must not be null.
        super( 0, payment.getContractId(), userId );
        this.payment = payment;
    }

    public Payment getPayment()
    {
        return payment;
    }
}
