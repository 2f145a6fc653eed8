package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип резерва средств (строка таблицы contract_reserve_type).
 */
public class ReserveType
    extends IdTitle
{
}
