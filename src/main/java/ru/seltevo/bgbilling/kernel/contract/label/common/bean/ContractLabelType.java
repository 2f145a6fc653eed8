package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

/**
 * Вид элемента дерева меток: LABEL - раздел, в котором лежат метки, ITEM - метка, которую получают
 * договоры.
 */
public enum ContractLabelType
{
	LABEL,
	ITEM
}
