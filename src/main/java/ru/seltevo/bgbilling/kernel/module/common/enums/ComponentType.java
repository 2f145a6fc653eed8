package ru.seltevo.bgbilling.kernel.module.common.enums;

/**
 * Вид устанавливаемого компонента биллинга.
 */
public enum ComponentType
{
    /**
     * ModuleCache matches this name case-insensitively against installed_modules.type; other
     * values give null.
     */
    MODULE,
    PLUGIN
}
