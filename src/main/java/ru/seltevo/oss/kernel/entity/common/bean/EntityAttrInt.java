package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Integer attribute.
 */
public class EntityAttrInt extends EntityAttr {
    private int value;

    public EntityAttrInt() {
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
