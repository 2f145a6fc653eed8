/*
 * City quarter item. from returns a new Quarter after calling copy with the given item.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Квартал города.
 */
public class Quarter extends CityItem<Quarter> {
    /**
     * Копия элемента.
     */
    public static Quarter from(Quarter item) {
        return new Quarter().copy(item);
    }
}
