/*
 * City bean linked to its country both by code and by object, with title prefix and suffix and a
 * position index. Every setter, including the overridden setId and setTitle, returns City so a
 * chain keeps the type; from builds a shallow copy field by field.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Город страны.
 */
public class City extends IdTitle implements AddressPrefixSuffix {
    private int countryId;
    /**
     * The code and the object are set independently; nothing here keeps countryId equal to
     * country.getId().
     */
    private Country country;
    private String titlePrefix;
    private String titleSuffix;
    private int positionIndex;

    /**
     * Копия города.
     */
    public static City from(City city) {
        // Shallow copy: the new city shares the source's Country object, so a change made through
        // that country shows in both.
        return new City().setCountryId(city.countryId)
                .setCountry(city.country)
                .setTitlePrefix(city.titlePrefix)
                .setTitle(city.getTitle())
                .setTitleSuffix(city.titleSuffix)
                .setPositionIndex(city.positionIndex)
                .setId(city.getId());
    }

    /**
     * Overridden only to narrow the return type to City, so setId can be chained with City's own
     * setters.
     */
    @Override
    public City setId(int id) {
        super.setId(id);
        return this;
    }

    @Override
    public City setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public int getCountryId() {
        return countryId;
    }

    public City setCountryId(int countryId) {
        this.countryId = countryId;
        return this;
    }

    public Country getCountry() {
        return country;
    }

    public City setCountry(Country country) {
        this.country = country;
        return this;
    }

    @Override
    public String getTitlePrefix() {
        return titlePrefix;
    }

    @Override
    public City setTitlePrefix(String titlePrefix) {
        this.titlePrefix = titlePrefix;
        return this;
    }

    @Override
    public String getTitleSuffix() {
        return titleSuffix;
    }

    @Override
    public City setTitleSuffix(String titleSuffix) {
        this.titleSuffix = titleSuffix;
        return this;
    }

    public int getPositionIndex() {
        return positionIndex;
    }

    public City setPositionIndex(int positionIndex) {
        this.positionIndex = positionIndex;
        return this;
    }
}
