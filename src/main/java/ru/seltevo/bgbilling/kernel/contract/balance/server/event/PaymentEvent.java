package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Зарегистрирован платёж по договору.
 */
public class PaymentEvent
    extends Event
{
    private final Payment payment;

    public PaymentEvent( int userId, Payment payment )
    {
        super( 0, payment.getContractId(), userId );
        this.payment = payment;
    }

    public Payment getPayment()
    {
        return payment;
    }
}
