/*
 * City street item. from returns a new Street after calling copy with the given item.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Улица города.
 */
public class Street extends CityItem<Street> {
    /**
     * Копия элемента.
     */
    public static Street from(Street item) {
        return new Street().copy(item);
    }
}
