/*
 * Shared base for the items inside a city, holding the city code and object plus title prefix and
 * suffix. The self-typed parameter T lets every inherited setter, including setId and setTitle,
 * return the concrete subclass, and copy lets a subclass fill a new instance from another item.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент адреса внутри города: район, квартал или улица.
 *
 * @param <T> класс элемента, его возвращают сеттеры
 */
public abstract class CityItem<T extends CityItem<T>> extends IdTitle implements AddressPrefixSuffix {
    private int cityId;
    private City city;
    private String titlePrefix;
    private String titleSuffix;

    /**
     * The unchecked cast holds as long as each subclass passes itself as T, as Area does with
     * CityItem<Area>.
     */
    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /**
     * Копирует в этот элемент поля элемента item.
     */
    protected T copy(CityItem<?> item) {
        // Copies field by field into this item and returns it; the City object is shared with
        // item, not copied.
        setId(item.getId());
        setTitle(item.getTitle());
        cityId = item.cityId;
        city = item.city;
        titlePrefix = item.titlePrefix;
        titleSuffix = item.titleSuffix;
        return self();
    }

    @Override
    public T setId(int id) {
        super.setId(id);
        return self();
    }

    @Override
    public T setTitle(String title) {
        super.setTitle(title);
        return self();
    }

    public int getCityId() {
        return cityId;
    }

    public T setCityId(int cityId) {
        this.cityId = cityId;
        return self();
    }

    public City getCity() {
        return city;
    }

    public T setCity(City city) {
        this.city = city;
        return self();
    }

    @Override
    public String getTitlePrefix() {
        return titlePrefix;
    }

    @Override
    public T setTitlePrefix(String titlePrefix) {
        this.titlePrefix = titlePrefix;
        return self();
    }

    @Override
    public String getTitleSuffix() {
        return titleSuffix;
    }

    @Override
    public T setTitleSuffix(String titleSuffix) {
        this.titleSuffix = titleSuffix;
        return self();
    }
}
