package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * List attribute: the id of the chosen list item and its title. When no item is chosen (value 0
 * or less) the attribute may hold a free-text custom value instead.
 */
public class EntityAttrList extends EntityAttr {
    private int value;
    private String title;
    /**
     * Set only through setCustomValue; the constructor leaves it null.
     */
    private String customValue;

    public EntityAttrList() {
    }

    public EntityAttrList(int entityId, int entitySpecAttrId, int value, String title) {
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

    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    /**
     * The item title, or the custom value when no item is chosen.
     */
    @Override
    public String toString() {
        // Example: value 5 with title "Flat" gives "Flat", and value 0 with custom value "Attic"
        // gives "Attic". A value above 0 with a null title gives "" even when a custom value is
        // set.
        String result = value > 0 ? title : customValue;
        return result != null ? result : "";
    }
}
