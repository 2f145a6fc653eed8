package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.HashSet;
import java.util.Set;

/**
 * Condition on a list attribute: the attribute has one of the given items. An attribute id of 0
 * means any attribute of the type; an empty item set means any item.
 */
public class FilterEntityAttrList extends FilterEntityAttr {
    /**
     * Separate from the inherited id set. 0, the int default, means any attribute of the type.
     */
    private int entitySpecAttrId;
    /**
     * Empty by default, which means any item.
     */
    private Set<Integer> valueIds = new HashSet<>();

    public int getEntitySpecAttrId() {
        return entitySpecAttrId;
    }

    public void setEntitySpecAttrId(int entitySpecAttrId) {
        this.entitySpecAttrId = entitySpecAttrId;
    }

    public Set<Integer> getValueIds() {
        return valueIds;
    }

    public void setValueIds(Set<Integer> valueIds) {
        this.valueIds = valueIds;
    }
}
