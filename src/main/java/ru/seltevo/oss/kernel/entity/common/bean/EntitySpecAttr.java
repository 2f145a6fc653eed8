package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Specification of an attribute of the generic entities (directory entity_spec_attr).
 */
public class EntitySpecAttr extends AbstractSpecAttr {
}
