/*
 * Holds a reference to a contract by its id, together with the contract's title for display.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Attribute that points at a contract: the contract id and the contract title.
 */
public class EntityAttrContract extends EntityAttr {
    /**
     * The contract id, which is 0 until set.
     */
    private int value;
    private String title;

    public EntityAttrContract() {
    }

    public EntityAttrContract(int entityId, int entitySpecAttrId, int value, String title) {
        super(entityId, entitySpecAttrId);
        this.value = value;
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Shows only the title, never the id, so a contract given by id alone prints as an empty
        // string.
        return title != null ? title : "";
    }
}
