package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение из справочника значений списковых параметров объектов.
 */
public class ListValue
	extends IdTitle
{
}
