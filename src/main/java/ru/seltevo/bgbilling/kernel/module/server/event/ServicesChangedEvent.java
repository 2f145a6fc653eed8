package ru.seltevo.bgbilling.kernel.module.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменены услуги модулей; услуги в реестре модулей перечитываются.
 */
public class ServicesChangedEvent
    extends Event
{
    /**
     * Carries only the changing user, with no per-user flag.
     */
    public ServicesChangedEvent( int userId )
    {
        super( 0, -1, userId );
    }
}
