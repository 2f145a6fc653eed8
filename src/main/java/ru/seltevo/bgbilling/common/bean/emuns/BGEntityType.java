package ru.seltevo.bgbilling.common.bean.emuns;

/**
 * Тип сущности биллинга, к которой относится запись (например, столбец entity_type таблицы
 * task_future, хранится именем константы).
 */
public enum BGEntityType
{
	/**
	 * Договор; код сущности - код договора.
	 */
	CONTRACT
}
