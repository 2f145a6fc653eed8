package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

/**
 * Статус задачи изменения лимита (столбец status таблицы contract_limit_period, хранится кодом).
 */
public enum ContractLimitAvtoStatus
{
    /**
     * Все статусы: значение фильтра, в базе не хранится.
     */
    ALL( "all" ),
    /**
     * Задача ждёт исполнения.
     */
    ON( "on" ),
    /**
     * Задача исполнена.
     */
    OFF( "off" ),
    /**
     * Задача отменена.
     */
    CANCEL( "cancel" );

    /**
     * The database stores this code, not the ordinal. Changing a code orphans rows already saved
     * with the old one.
     */
    private final String code;

    private ContractLimitAvtoStatus( String code )
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }

    /**
     * Возвращает статус по коду или null, если код неизвестен.
     */
    public static ContractLimitAvtoStatus getStatusByCode( String code )
    {
        // A null code matches nothing and yields null. "all" yields ALL even though it is never
        // stored.
        for( ContractLimitAvtoStatus status : values() )
        {
            if( status.code.equals( code ) )
            {
                return status;
            }
        }
        return null;
    }
}
