package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Integer attribute.
 */
public class EntityAttrInt extends EntityAttr {
}
