/*
 * Adds only a copy factory to CityItem, whose inherited setters here return Area.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Район города.
 */
public class Area extends CityItem<Area> {
    /**
     * Копия элемента.
     */
    public static Area from(Area item) {
        return new Area().copy(item);
    }
}
