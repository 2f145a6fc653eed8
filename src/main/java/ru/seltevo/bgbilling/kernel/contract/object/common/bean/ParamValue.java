package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Значение параметра объекта; класс наследника соответствует типу параметра.
 */
public abstract class ParamValue
{
}
