package ru.seltevo.bgbilling.kernel.task.common.bean;

/**
 * Статус планового задания (столбец status таблицы scheduled_tasks, хранится кодом): планировщик
 * запускает только включённые задания.
 */
public enum TaskStatus
{
    DISABLE( 0, "Отключено" ),
    ENABLE( 1, "Включено" );

    /**
     * The code stored in the database. It must stay unique, since getTaskStatus returns the first
     * match.
     */
    private final int status;

    private final String statusTitle;

    private TaskStatus( int status, String statusTitle )
    {
        this.status = status;
        this.statusTitle = statusTitle;
    }

    public int getStatus()
    {
        return status;
    }

    public String getStatusTitle()
    {
        return statusTitle;
    }

    /**
     * Название статуса (так он показывается в списках).
     */
    @Override
    public String toString()
    {
        return statusTitle;
    }

    /**
     * Возвращает статус по коду или null, если код неизвестен.
     */
    public static TaskStatus getTaskStatus( int status )
    {
        for( TaskStatus taskStatus : values() )
        {
            if( taskStatus.status == status )
            {
                return taskStatus;
            }
        }
        // An unknown code such as 2 gives null, so callers must handle null.
        return null;
    }
}
