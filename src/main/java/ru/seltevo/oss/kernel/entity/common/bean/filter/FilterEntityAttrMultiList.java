package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.HashSet;
import java.util.Set;

/**
 * Condition on a multi-list attribute: the attribute has at least one of the given items. An attribute id of 0 means any attribute of the type; an empty item set means
 * any item.
 */
public class FilterEntityAttrMultiList extends FilterEntityAttr {
    private int entitySpecAttrId;
    private Set<Integer> valueIds = new HashSet<>();

    public FilterEntityAttrMultiList() {
    }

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
