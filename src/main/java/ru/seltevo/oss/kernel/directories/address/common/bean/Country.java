/*
 * Country bean that adds only a copy factory; from copies the code and the title into a new
 * Country.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Страна.
 */
public class Country extends IdTitle {
    /**
     * Копия страны.
     */
    public static Country from(Country country) {
        Country result = new Country();
        result.setId(country.getId());
        result.setTitle(country.getTitle());
        return result;
    }
}
