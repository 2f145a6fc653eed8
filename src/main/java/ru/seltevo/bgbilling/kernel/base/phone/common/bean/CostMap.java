package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Карта стоимости модуля (таблица cost_map_модуль); её элементы - {@link CostMapItem}.
 */
public class CostMap
    extends IdTitle
{
}
