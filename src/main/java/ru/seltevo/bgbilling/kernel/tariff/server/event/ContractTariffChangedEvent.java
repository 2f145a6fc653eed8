package ru.seltevo.bgbilling.kernel.tariff.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Тарифы договора изменены: его тарифные планы или персональные тарифы.
 */
public class ContractTariffChangedEvent
    extends Event
{
    public ContractTariffChangedEvent( int contractId )
    {
        // Both the module code and the user code are 0 for this event.
        super( 0, contractId, 0 );
    }
}
