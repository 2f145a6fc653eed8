package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.Date;

import ru.seltevo.common.TimeUtils;

/**
 * Date attribute.
 */
public class EntityAttrDate extends EntityAttr {
    private Date value;

    public EntityAttrDate() {
    }

    public EntityAttrDate(int entityId, int entitySpecAttrId, Date value) {
        super(entityId, entitySpecAttrId);
        this.value = value;
    }

    /**
     * The same Date object is stored and returned, not a copy, so changing it changes this
     * attribute.
     */
    public Date getValue() {
        return value;
    }

    public void setValue(Date value) {
        this.value = value;
    }

    /**
     * The date in the usual dd.MM.yyyy form, or an empty string when there is none.
     */
    @Override
    public String toString() {
        return TimeUtils.formatDate(value);
    }
}
