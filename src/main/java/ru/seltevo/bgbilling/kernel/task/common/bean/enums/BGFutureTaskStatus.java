package ru.seltevo.bgbilling.kernel.task.common.bean.enums;

/**
 * Статус отложенной задачи (столбец task_status таблицы task_future, хранится кодом).
 */
public enum BGFutureTaskStatus
{
    /**
     * Все статусы: значение фильтра, в базе не хранится.
     */
    ALL( -1 ),
    /**
     * Ожидает исполнения.
     */
    WAITING( 1 ),
    /**
     * Исполнена.
     */
    EXECUTED( 2 ),
    /**
     * Отменена (в том числе заменена новой задачей на то же время и сущность).
     */
    CANCEL( 3 );

    private final int code;

    private BGFutureTaskStatus( int code )
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Возвращает статус по коду или null, если код неизвестен.
     */
    public static BGFutureTaskStatus getBGFutureTaskStatusByCode( int code )
    {
        for( BGFutureTaskStatus status : values() )
        {
            if( status.code == code )
            {
                return status;
            }
        }
        // Code -1 maps back to ALL, so a stored -1 would read as the filter value. Unknown codes
        // give null.
        return null;
    }
}
