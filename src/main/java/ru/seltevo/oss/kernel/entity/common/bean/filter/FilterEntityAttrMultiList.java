package ru.seltevo.oss.kernel.entity.common.bean.filter;

/**
 * Condition on a multi-list attribute: the attribute has at least one of the given items. An
 * attribute id of 0 means any attribute of the type; an empty item set means any item.
 */
public class FilterEntityAttrMultiList extends FilterEntityAttrList {
}
