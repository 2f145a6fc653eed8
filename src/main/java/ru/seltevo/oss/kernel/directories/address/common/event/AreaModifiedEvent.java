/*
 * Event for an area change, tagged with Area.class so listeners can tell it apart from other
 * address item events.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

/**
 * Район справочника адресов добавлен или изменён.
 */
public class AreaModifiedEvent extends AddressItemModifiedEvent<Area> {
    public AreaModifiedEvent(int moduleId, int userId, Area oldArea, Area newArea) {
        super(moduleId, userId, Area.class, oldArea, newArea);
    }
}
