package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Группа параметров договора: набор параметров, которые заполняются у договоров группы.
 */
public class ContractParameterGroup
	extends EntitySpec
{
}
