package ru.seltevo.bgbilling.kernel.task.common.bean;

/**
 * Статус планового задания (столбец status таблицы scheduled_tasks).
 */
public enum TaskStatus
{
}
