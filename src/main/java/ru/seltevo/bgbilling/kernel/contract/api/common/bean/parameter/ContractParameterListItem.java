package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение из справочника значений параметра договора типа "список".
 */
public class ContractParameterListItem
	extends IdTitle
{
}
