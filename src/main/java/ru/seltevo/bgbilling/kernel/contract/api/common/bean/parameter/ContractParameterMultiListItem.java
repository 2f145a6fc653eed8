package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

/**
 * Значение из справочника значений параметра договора типа "мультисписок".
 */
public class ContractParameterMultiListItem
	extends ContractParameterListItem
{
}
