package ru.seltevo.oss.kernel.entity.common.bean.filter;

/**
 * Condition on an e-mail attribute: the address (or part of it) to look for.
 */
public class FilterEntityAttrEmail extends FilterEntityAttr {
    /**
     * The e-mail storage builds the SQL condition from this value.
     */
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
