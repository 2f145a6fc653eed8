package ru.seltevo.bgbilling.kernel.bgsecure.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Событие: сведения о пользователях изменились, их справочник нужно перечитать.
 */
public class UserInfoModifiedEvent
    extends Event
{
    /**
     * Carries no data of its own: every instance is built with the same fixed constructor values.
     */
    public UserInfoModifiedEvent()
    {
        super( 0, -1, 0 );
    }
}
