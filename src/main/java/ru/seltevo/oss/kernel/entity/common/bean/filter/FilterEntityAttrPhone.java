package ru.seltevo.oss.kernel.entity.common.bean.filter;

/**
 * Condition on a phone attribute: the number (or part of it) to look for.
 */
public class FilterEntityAttrPhone extends FilterEntityAttr {
    /**
     * Passed on as given; this class strips no formatting from the number.
     */
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
