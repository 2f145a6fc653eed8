package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Статус договора из справочника статусов: код и название.
 */
public class Status
	extends IdTitle
{
	/**
	 * Название статуса для показа пользователю.
	 */
	public String getGuiTitle()
	{
		// Returns the title unchanged.
		return getTitle();
	}
}
