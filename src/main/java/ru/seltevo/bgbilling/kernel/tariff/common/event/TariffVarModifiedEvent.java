/*
 * Event telling listeners which tariff variable changed; the id is fixed at construction and read
 * through getTariffVarId.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Тарифная переменная или её значения изменены или удалены.
 */
public class TariffVarModifiedEvent
    extends Event
{
    private final int tariffVarId;

    public TariffVarModifiedEvent( int tariffVarId )
    {
        super( 0, -1, 0 );
        this.tariffVarId = tariffVarId;
    }

    public int getTariffVarId()
    {
        return tariffVarId;
    }
}
