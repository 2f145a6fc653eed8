/*
 * Holds the free-text value of one attribute of one entity, with the entity id and attribute id
 * passed on to the superclass.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Text attribute.
 */
public class EntityAttrText extends EntityAttr {
    private String value;

    public EntityAttrText() {
    }

    public EntityAttrText(int entityId, int entitySpecAttrId, String value) {
        super(entityId, entitySpecAttrId);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // A missing value prints as an empty string, not "null".
        return value != null ? value : "";
    }
}
