package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * Value of one attribute of an entity: the entity id, the id of the attribute specification and,
 * in the subclass for the attribute's type, the value itself.
 */
@XmlSeeAlso({EntityAttrText.class, EntityAttrInt.class, EntityAttrDate.class, EntityAttrBoolean.class,
        EntityAttrList.class, EntityAttrMultiList.class, EntityAttrPhone.class, EntityAttrEmail.class,
        EntityAttrAddress.class, EntityAttrContract.class})
public abstract class EntityAttr {
    private int entityId;
    private int entitySpecAttrId;

    // Kept for JAXB, which creates the attribute objects listed in @XmlSeeAlso through no-argument
    // constructors.
    public EntityAttr() {
    }

    protected EntityAttr(int entityId, int entitySpecAttrId) {
        this.entityId = entityId;
        this.entitySpecAttrId = entitySpecAttrId;
    }

    public int getEntityId() {
        return entityId;
    }

    // Setters here return void, unlike the chaining setters of EntityAttrAddress.
    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getEntitySpecAttrId() {
        return entitySpecAttrId;
    }

    public void setEntitySpecAttrId(int entitySpecAttrId) {
        this.entitySpecAttrId = entitySpecAttrId;
    }
}
