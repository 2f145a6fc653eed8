/*
 * Event raised for a contract charge, flagging whether the charge was newly added or edited.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Зарегистрирован или изменён расход по договору.
 */
public class ChargeEvent
    extends Event
{
    private final Charge charge;

    /**
     * Расход изменён, а не добавлен.
     */
    private final boolean edit;

    public ChargeEvent( int userId, Charge charge )
    {
        // Without the flag, the charge counts as newly added.
        this( userId, charge, false );
    }

    public ChargeEvent( int userId, Charge charge, boolean edit )
    {
        // The contract id is read from the charge, so a null charge fails here with a
        // NullPointerException.
        super( 0, charge.getContractId(), userId );
        this.charge = charge;
        this.edit = edit;
    }

    public Charge getCharge()
    {
        return charge;
    }

    public boolean isEdit()
    {
        return edit;
    }
}
