package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.common.model.IdTitle;

/**
 * Specification of an entity attribute: its id, title, type (an
 * {@link ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType} code) and comment.
 * Subclasses describe the attributes of a particular entity, such as contract parameters; they
 * are listed here so that an entity specification sent over SOAP carries its attributes.
 */
@XmlSeeAlso({ContractParameterGroupAttr.class})
public abstract class AbstractSpecAttr extends IdTitle {
    private int type;
    private String comment;

    public int getType() {
        return type;
    }

    // Returns AbstractSpecAttr, so a chain that passes through this setter loses the subclass
    // type.
    public AbstractSpecAttr setType(int type) {
        this.type = type;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public AbstractSpecAttr setComment(String comment) {
        this.comment = comment;
        return this;
    }
}
