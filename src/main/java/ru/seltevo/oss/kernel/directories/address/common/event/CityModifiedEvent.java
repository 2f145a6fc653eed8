/*
 * Event for a city change, tagged with City.class. newCity must not be null, because the base
 * constructor reads its id.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.oss.kernel.directories.address.common.bean.City;

/**
 * Город справочника адресов добавлен или изменён.
 */
public class CityModifiedEvent extends AddressItemModifiedEvent<City> {
    public CityModifiedEvent(int moduleId, int userId, City oldCity, City newCity) {
        super(moduleId, userId, City.class, oldCity, newCity);
    }
}
