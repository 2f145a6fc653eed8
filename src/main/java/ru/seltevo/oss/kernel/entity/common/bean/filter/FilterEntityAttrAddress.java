package ru.seltevo.oss.kernel.entity.common.bean.filter;

/**
 * Condition on an address attribute: the house, or when no house is given any house of the
 * street; flat and room, when given, must match as well.
 */
public class FilterEntityAttrAddress extends FilterEntityAttr {
    /**
     * Unset ids stay 0, the int default, and unset flat and room stay null. Per the class comment,
     * these mean "not given".
     */
    private int streetId;
    private int houseId;
    private String flat;
    private String room;

    public int getStreetId() {
        return streetId;
    }

    public void setStreetId(int streetId) {
        this.streetId = streetId;
    }

    public int getHouseId() {
        return houseId;
    }

    public void setHouseId(int houseId) {
        this.houseId = houseId;
    }

    public String getFlat() {
        return flat;
    }

    public void setFlat(String flat) {
        this.flat = flat;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }
}
