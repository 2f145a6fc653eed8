/*
 * Bundles a house with its floor range, entrance range and named parameter values so callers get
 * them in one object. Both ranges are kept as raw strings and are never parsed here.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;

/**
 * Дом с его дополнительными параметрами: диапазоны этажей и подъездов и прочие параметры
 * (название - значение).
 */
public class HouseData {
    private House house;
    private String floorRange;
    private String entranceRange;
    /**
     * Starts as an empty list, so a new instance has no null params. setParams replaces the list
     * with the one passed in, which can be null.
     */
    private List<KeyValue> params = new ArrayList<>();

    public HouseData() {
    }

    public HouseData(House house) {
        this.house = house;
    }

    public House getHouse() {
        return house;
    }

    public void setHouse(House house) {
        this.house = house;
    }

    public String getFloorRange() {
        return floorRange;
    }

    public void setFloorRange(String floorRange) {
        this.floorRange = floorRange;
    }

    public String getEntranceRange() {
        return entranceRange;
    }

    public void setEntranceRange(String entranceRange) {
        this.entranceRange = entranceRange;
    }

    public List<KeyValue> getParams() {
        return params;
    }

    public void setParams(List<KeyValue> params) {
        this.params = params;
    }
}
