package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Сущность модуля, привязанная к объекту договора (см. ApplicationModule.getObjectEntities).
 */
public class ModuleEntity
{
}
