/*
 * Marks a change to a directory by carrying the changed directory's class along with the module
 * and user ids passed to the base Event; it is annotated for XML binding.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.model.IdTitle;

/**
 * Событие изменения справочника.
 */
@XmlRootElement
public final class DirectoryModifiedEvent
    extends Event
{
    /** Класс изменённого справочника. */
    public final Class<? extends IdTitle> directoryClass;

    /**
     * The no-argument constructor leaves directoryClass null, giving XML binding an instance to
     * fill.
     */
    @SuppressWarnings("unused")
    protected DirectoryModifiedEvent()
    {
        super();
        directoryClass = null;
    }

    public DirectoryModifiedEvent( int mid, Class<? extends IdTitle> directoryClass, int userId )
    {
        // The base event's second argument is fixed at -1 for every directory change.
        super( mid, -1, userId );

        this.directoryClass = directoryClass;
    }

    public Class<? extends IdTitle> getDirectoryClass()
    {
        return directoryClass;
    }
}
