package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

/**
 * База географических кодов: диапазон номеров ({@link RangeMapItem}), за которым стоит
 * направление.
 */
public abstract class AbstractGeographicCode
    extends RangeMapItem
{
}
