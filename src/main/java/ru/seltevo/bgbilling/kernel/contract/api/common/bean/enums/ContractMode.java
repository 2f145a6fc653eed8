package ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums;

/**
 * Режим баланса договора; в таблице contract (поле mode) кредит - 0, дебет - 1.
 */
public enum ContractMode
{
	/**
	 * Declaration order matches the stored codes, CREDIT 0 and DEBET 1. Keep the order if the
	 * codes are mapped by ordinal.
	 */
	CREDIT,
	DEBET
}
