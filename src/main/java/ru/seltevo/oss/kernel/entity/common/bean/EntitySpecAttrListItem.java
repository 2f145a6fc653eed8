package ru.seltevo.oss.kernel.entity.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Item of a list-type attribute: its id, the id of the attribute and its title.
 */
public class EntitySpecAttrListItem extends IdTitle {
    /**
     * Id of the list attribute that owns this item. It stays 0 until set when built with the
     * no-argument constructor.
     */
    private int entitySpecAttrId;

    public EntitySpecAttrListItem() {
    }

    public EntitySpecAttrListItem(int id, int entitySpecAttrId, String title) {
        super(id, title);
        this.entitySpecAttrId = entitySpecAttrId;
    }

    public int getEntitySpecAttrId() {
        return entitySpecAttrId;
    }

    public void setEntitySpecAttrId(int entitySpecAttrId) {
        this.entitySpecAttrId = entitySpecAttrId;
    }
}
