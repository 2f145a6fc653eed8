/*
 * House bean whose setters return House for chaining; street, area and quarter are IdTitle
 * references, and cityId is a plain code. The house number is kept as an int part and a text part:
 * setHouseAndFrac splits a typed number into them and getHouseFrac joins them back, while from
 * builds a shallow copy.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

/**
 * Дом улицы: номер и дробь (например, 12 и "а/1"), район, квартал, почтовый индекс, число
 * квартир и подъездов, комментарий; cityId - город улицы.
 */
public class House extends Id {
    private IdTitle street;
    private IdTitle area;
    private IdTitle quarter;
    /**
     * Numeric part of the house number; 0 when the text has no leading digits.
     */
    private int house;
    private String frac;
    private String postIndex;
    private int amount;
    private int podCount;
    private String comment;
    private int cityId;

    /**
     * Копия дома.
     */
    public static House from(House house) {
        // Shallow copy: the street, area and quarter IdTitle objects are shared with the source,
        // so changing a title through one shows in the other.
        return new House().setStreet(house.street)
                .setArea(house.area)
                .setQuarter(house.quarter)
                .setHouse(house.house)
                .setFrac(house.frac)
                .setPostIndex(house.postIndex)
                .setAmount(house.amount)
                .setPodCount(house.podCount)
                .setComment(house.comment)
                .setCityId(house.cityId)
                .setId(house.getId());
    }

    @Override
    public House setId(int id) {
        super.setId(id);
        return this;
    }

    public IdTitle getStreet() {
        return street;
    }

    public House setStreet(IdTitle street) {
        this.street = street;
        return this;
    }

    public IdTitle getArea() {
        return area;
    }

    public House setArea(IdTitle area) {
        this.area = area;
        return this;
    }

    public IdTitle getQuarter() {
        return quarter;
    }

    public House setQuarter(IdTitle quarter) {
        this.quarter = quarter;
        return this;
    }

    public int getHouse() {
        return house;
    }

    public House setHouse(int house) {
        this.house = house;
        return this;
    }

    public String getFrac() {
        return frac;
    }

    public House setFrac(String frac) {
        this.frac = frac;
        return this;
    }

    /**
     * Номер и дробь из строки: ведущие цифры - номер, остальное - дробь ("12а/1" - 12 и "а/1").
     */
    public House setHouseAndFrac(String houseAndFrac) {
        // Trimmed first so leading spaces do not hide the digits.
        String text = Utils.maskNull(houseAndFrac).trim();
        int index = 0;
        // Scans the leading run of digits: for "12а/1" index stops at 2, giving number text "12"
        // and remainder "а/1".
        while (index < text.length() && Character.isDigit(text.charAt(index))) {
            index++;
        }
        house = Utils.parseInt(text.substring(0, index), 0);
        // The fraction keeps everything after the digits, trimmed, so "12 а" gives number 12 and
        // fraction "а".
        frac = text.substring(index).trim();
        return this;
    }

    /**
     * Номер с дробью, например "12а/1".
     */
    public String getHouseFrac() {
        // A zero number is left out, so a house with only a fraction prints just the fraction;
        // spaces between number and fraction are not restored, so "12 а" comes back as "12а".
        return (house > 0 ? String.valueOf(house) : "") + Utils.maskNull(frac);
    }

    public String getPostIndex() {
        return postIndex;
    }

    public House setPostIndex(String postIndex) {
        this.postIndex = postIndex;
        return this;
    }

    public int getAmount() {
        return amount;
    }

    public House setAmount(int amount) {
        this.amount = amount;
        return this;
    }

    public int getPodCount() {
        return podCount;
    }

    public House setPodCount(int podCount) {
        this.podCount = podCount;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public House setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public int getCityId() {
        return cityId;
    }

    public House setCityId(int cityId) {
        this.cityId = cityId;
        return this;
    }
}
