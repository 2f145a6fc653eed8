/*
 * Carries one address both as separate text parts and as one full string, along with the id of its
 * house. Each setter returns this, so parts can be set in one chained expression, for example new
 * AddressStruct().setCity(c).setStreet(s). The fields are independent: setting parts does not
 * rebuild fullAddress, and no field is checked against another.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * An address in parts (titles with their prefixes, house number and fraction, post index, flat
 * and so on) and as a whole: a house of the address directory and the place in it.
 */
public class AddressStruct {
    /**
     * The house id in the address directory; it is 0 until set.
     */
    private int houseId;
    private String country;
    private String city;
    private String area;
    private String quarter;
    private String street;
    /**
     * The house number is kept as text here, and the fraction is kept apart in frac.
     */
    private String house;
    private String frac;
    private String index;
    private String flat;
    private String room;
    /**
     * Entrance and floor are strings here, while EntityAttrAddress keeps pod and floor as ints, so
     * copying between them needs a conversion.
     */
    private String pod;
    private String floor;
    private String comment;
    /**
     * This is set by the caller and is not derived from the parts above, so it can disagree with
     * them.
     */
    private String fullAddress;

    public int getHouseId() {
        return houseId;
    }

    public AddressStruct setHouseId(int houseId) {
        this.houseId = houseId;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public AddressStruct setCountry(String country) {
        this.country = country;
        return this;
    }

    public String getCity() {
        return city;
    }

    public AddressStruct setCity(String city) {
        this.city = city;
        return this;
    }

    public String getArea() {
        return area;
    }

    public AddressStruct setArea(String area) {
        this.area = area;
        return this;
    }

    public String getQuarter() {
        return quarter;
    }

    public AddressStruct setQuarter(String quarter) {
        this.quarter = quarter;
        return this;
    }

    public String getStreet() {
        return street;
    }

    public AddressStruct setStreet(String street) {
        this.street = street;
        return this;
    }

    public String getHouse() {
        return house;
    }

    public AddressStruct setHouse(String house) {
        this.house = house;
        return this;
    }

    public String getFrac() {
        return frac;
    }

    public AddressStruct setFrac(String frac) {
        this.frac = frac;
        return this;
    }

    public String getIndex() {
        return index;
    }

    public AddressStruct setIndex(String index) {
        this.index = index;
        return this;
    }

    public String getFlat() {
        return flat;
    }

    public AddressStruct setFlat(String flat) {
        this.flat = flat;
        return this;
    }

    public String getRoom() {
        return room;
    }

    public AddressStruct setRoom(String room) {
        this.room = room;
        return this;
    }

    public String getPod() {
        return pod;
    }

    public AddressStruct setPod(String pod) {
        this.pod = pod;
        return this;
    }

    public String getFloor() {
        return floor;
    }

    public AddressStruct setFloor(String floor) {
        this.floor = floor;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public AddressStruct setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public AddressStruct setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
        return this;
    }
}
