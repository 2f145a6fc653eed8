package ru.seltevo.bgbilling.kernel.task.common.bean.enums;

/**
 * Тип отложенной задачи (столбец type таблицы task_future, хранится именем константы).
 */
public enum BGFutureTaskType
{
    /**
     * Смена статуса договора; data - статус в JSON (ContractStatus).
     */
    CONTRACT_STATUS
}
