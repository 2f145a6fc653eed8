package ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums;

/**
 * Тип лица договора; в таблице contract (поле fc) физическое лицо - 0, юридическое - 1.
 */
public enum ContractFace
{
	/**
	 * Declaration order matches the stored codes, FIZIC 0 and JURIDIC 1. Keep the order if the
	 * codes are mapped by ordinal.
	 */
	FIZIC,
	JURIDIC
}
