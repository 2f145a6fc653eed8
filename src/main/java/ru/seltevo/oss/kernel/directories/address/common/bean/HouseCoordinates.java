/*
 * Mutable holder pairing a house id with its latitude and longitude, which the address service
 * saves and returns per house. Setters take any value without range checks.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Координаты дома: широта и долгота.
 */
public class HouseCoordinates {
    private int houseId;
    private double latitude;
    private double longitude;

    /**
     * Web-service binding needs this constructor to build the bean empty and then fill it through
     * setters.
     */
    public HouseCoordinates() {
    }

    public HouseCoordinates(int houseId, double latitude, double longitude) {
        this.houseId = houseId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getHouseId() {
        return houseId;
    }

    public void setHouseId(int houseId) {
        this.houseId = houseId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
