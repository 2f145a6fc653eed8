package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип объекта договора.
 */
public class ObjectType
	extends IdTitle
{
}
