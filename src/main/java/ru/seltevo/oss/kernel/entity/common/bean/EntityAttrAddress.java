package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Address attribute: a house of the address directory with flat, room, entrance (pod) and floor,
 * a comment, the key of the format the title was built with, and the title itself. A house id of
 * -1 asks to clear the attribute.
 */
public class EntityAttrAddress extends EntityAttr {
    /**
     * 0 when unset; -1 has the meaning given above.
     */
    private int houseId;
    /**
     * pod and floor are ints and stay 0 when not given.
     */
    private int pod;
    private int floor;
    private String flat;
    private String room;
    private String comment;
    private String formatKey;
    private String title;

    public EntityAttrAddress() {
    }

    public EntityAttrAddress(int entityId, int entitySpecAttrId) {
        super(entityId, entitySpecAttrId);
    }

    public int getHouseId() {
        return houseId;
    }

    public EntityAttrAddress setHouseId(int houseId) {
        this.houseId = houseId;
        return this;
    }

    public int getPod() {
        return pod;
    }

    public EntityAttrAddress setPod(int pod) {
        this.pod = pod;
        return this;
    }

    public int getFloor() {
        return floor;
    }

    public EntityAttrAddress setFloor(int floor) {
        this.floor = floor;
        return this;
    }

    public String getFlat() {
        return flat;
    }

    public EntityAttrAddress setFlat(String flat) {
        this.flat = flat;
        return this;
    }

    public String getRoom() {
        return room;
    }

    public EntityAttrAddress setRoom(String room) {
        this.room = room;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public EntityAttrAddress setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public String getFormatKey() {
        return formatKey;
    }

    public EntityAttrAddress setFormatKey(String formatKey) {
        this.formatKey = formatKey;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public EntityAttrAddress setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String toString() {
        // Never null: a missing title prints as "".
        return title != null ? title : "";
    }
}
