/*
 * Event for a country change. It extends Event directly rather than the address item base, so it
 * carries no item class or id, only the old and new countries.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

/**
 * Страна справочника адресов добавлена или изменена: страна до изменения (null для новой) и после.
 */
public class CountryModifiedEvent extends Event {
    private final Country oldCountry;
    private final Country newCountry;

    public CountryModifiedEvent(int moduleId, int userId, Country oldCountry, Country newCountry) {
        // The -1 in the second argument matches the address item events, since the change belongs
        // to no contract.
        super(moduleId, -1, userId);
        this.oldCountry = oldCountry;
        this.newCountry = newCountry;
    }

    public Country getOldCountry() {
        return oldCountry;
    }

    public Country getNewCountry() {
        return newCountry;
    }
}
