package ru.seltevo.oss.kernel.entity.common.bean.filter;

/**
 * Condition on a text attribute: the text to look for.
 */
public class FilterEntityAttrText extends FilterEntityAttr {
    /**
     * The text storage builds the SQL condition from this value.
     */
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
