package ru.seltevo.bgbilling.kernel.module.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменены экземпляры модулей или установленные компоненты; реестр модулей перечитывается.
 */
public class ModulesChangedEvent
    extends Event
{
    /**
     * Изменение касается всех пользователей, а не только изменившего.
     */
    private final boolean allUsers;

    public ModulesChangedEvent( int userId )
    {
        // Without the flag the change concerns only the user who made it.
        this( userId, false );
    }

    public ModulesChangedEvent( int userId, boolean allUsers )
    {
        super( 0, -1, userId );
        this.allUsers = allUsers;
    }

    public boolean isAllUsers()
    {
        return allUsers;
    }
}
