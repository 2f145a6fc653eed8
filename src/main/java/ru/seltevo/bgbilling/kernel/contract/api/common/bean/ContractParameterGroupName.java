package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа параметров договора: код и название (строка таблицы contract_parameter_group_name).
 */
public class ContractParameterGroupName
	extends IdTitle
{
}
