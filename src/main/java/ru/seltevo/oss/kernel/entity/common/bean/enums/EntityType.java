package ru.seltevo.oss.kernel.entity.common.bean.enums;

/**
 * Kind of entity an attribute belongs to; the address service formats an address differently for
 * each kind.
 */
public enum EntityType {
    CONTRACT_PARAMETER,
    OBJECT_PARAMETER
}
