package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.HashSet;
import java.util.Set;

/**
 * Condition on the attributes of an entity, used to search entities. The subclass for an
 * attribute type holds the value to look for; the attribute ids, when given, limit the search to
 * those attributes, otherwise every attribute of that type is searched.
 */
@XmlSeeAlso({FilterEntityAttrText.class, FilterEntityAttrDate.class, FilterEntityAttrEmail.class,
        FilterEntityAttrPhone.class, FilterEntityAttrList.class, FilterEntityAttrMultiList.class,
        FilterEntityAttrAddress.class})
public abstract class FilterEntityAttr {
    // Empty means no limit by attribute id. A new subclass must also be listed in @XmlSeeAlso for
    // JAXB binding and registered in the DAO's filter-type map, or list() rejects it.
    private Set<Integer> entitySpecAttrIds = new HashSet<>();

    public Set<Integer> getEntitySpecAttrIds() {
        return entitySpecAttrIds;
    }

    public void setEntitySpecAttrIds(Set<Integer> entitySpecAttrIds) {
        this.entitySpecAttrIds = entitySpecAttrIds;
    }
}
