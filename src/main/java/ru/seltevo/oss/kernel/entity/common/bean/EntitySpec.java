package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Specification of an entity: a named, ordered set of attribute specifications, such as a group
 * of contract parameters.
 */
public class EntitySpec extends IdTitle {
    /**
     * The DAO returns the spec's values in this list's order. A null list gives no values there
     * rather than failing.
     */
    private List<? extends AbstractSpecAttr> attributeList = new ArrayList<>();

    public List<? extends AbstractSpecAttr> getAttributeList() {
        return attributeList;
    }

    public EntitySpec setAttributeList(List<? extends AbstractSpecAttr> attributeList) {
        this.attributeList = attributeList;
        return this;
    }
}
