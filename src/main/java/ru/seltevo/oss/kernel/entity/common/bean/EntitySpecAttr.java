package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Attribute specification of the attribute directory (entity_spec_attr), which entity
 * specifications link in their order.
 */
public class EntitySpecAttr extends AbstractSpecAttr {
    /**
     * These overrides only narrow the return type, so chained setter calls keep EntitySpecAttr.
     * Each one just delegates to the parent.
     */
    @Override
    public EntitySpecAttr setId(int id) {
        super.setId(id);
        return this;
    }

    @Override
    public EntitySpecAttr setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public EntitySpecAttr setType(int type) {
        super.setType(type);
        return this;
    }

    @Override
    public EntitySpecAttr setComment(String comment) {
        super.setComment(comment);
        return this;
    }
}
