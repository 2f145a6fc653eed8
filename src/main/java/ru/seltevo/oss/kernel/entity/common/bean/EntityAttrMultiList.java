package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-list attribute: the ids of the chosen list items and their titles joined into one string.
 */
public class EntityAttrMultiList extends EntityAttr {
    /**
     * Starts empty, so a new attribute has no chosen items. setValues stores the given list
     * itself, null included.
     */
    private List<Integer> values = new ArrayList<>();
    private String title;

    public List<Integer> getValues() {
        return values;
    }

    public void setValues(List<Integer> values) {
        this.values = values;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // An unset title reads as "", so text built from attribute values never shows "null".
        return title != null ? title : "";
    }
}
