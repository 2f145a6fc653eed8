/*
 * Holds a yes or no attribute value, which is false until set.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Flag attribute.
 */
public class EntityAttrBoolean extends EntityAttr {
    private boolean value;

    public EntityAttrBoolean() {
    }

    public EntityAttrBoolean(int entityId, int entitySpecAttrId, boolean value) {
        super(entityId, entitySpecAttrId);
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Gives "true" or "false"; a primitive is never null, so there is no empty case.
        return String.valueOf(value);
    }
}
