/*
 * Event for a street change, tagged with Street.class. newStreet supplies the item id, so it must
 * not be null.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * Улица справочника адресов добавлена или изменена.
 */
public class StreetModifiedEvent extends AddressItemModifiedEvent<Street> {
    public StreetModifiedEvent(int moduleId, int userId, Street oldStreet, Street newStreet) {
        super(moduleId, userId, Street.class, oldStreet, newStreet);
    }
}
