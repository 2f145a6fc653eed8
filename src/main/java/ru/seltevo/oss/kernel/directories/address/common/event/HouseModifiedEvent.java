/*
 * Event for a house change, tagged with House.class. newHouse must be non-null, since the base
 * reads its id.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * Дом справочника адресов добавлен или изменён.
 */
public class HouseModifiedEvent extends AddressItemModifiedEvent<House> {
    public HouseModifiedEvent(int moduleId, int userId, House oldHouse, House newHouse) {
        super(moduleId, userId, House.class, oldHouse, newHouse);
    }
}
