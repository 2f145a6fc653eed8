package ru.seltevo.bgbilling.kernel.module.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Событие: модули или доступ пользователя к ним изменились, клиенты перечитывают список модулей;
 * reload - перечитать всё, не только модули.
 */
public class ModulesChangedEvent
    extends Event
{
    private final boolean reload;

    public ModulesChangedEvent( int userId, boolean reload )
    {
        super( 0, -1, userId );
        this.reload = reload;
    }

    public boolean isReload()
    {
        return reload;
    }
}
