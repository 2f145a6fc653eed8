package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Справочник диапазонов номеров модуля (таблица range_map_модуль); его элементы -
 * {@link RangeMapItem}.
 */
public class RangeMap
    extends IdTitle
{
}
