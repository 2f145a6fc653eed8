package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Значение параметра договора типа "мультисписок": коды выбранных значений.
 */
public class MultiListParamValues
{
	/**
	 * Final and never null. Callers fill it through getValues.
	 */
	private final List<Integer> values = new ArrayList<>();

	/**
	 * Коды выбранных значений; список изменяемый.
	 */
	public List<Integer> getValues()
	{
		return values;
	}
}
