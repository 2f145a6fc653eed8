package ru.seltevo.bgbilling.kernel.contract.limit.common.bean.enums;

/**
 * Режим управления лимитом договором (столбец mode таблицы contract_limit_manage_mode, хранится
 * кодом).
 */
public enum LimitMode
{
    /**
     * Понижение лимита разрешено.
     */
    MODE_ENABLED( 0 ),
    /**
     * Понижение лимита заблокировано.
     */
    MODE_DISABLED( 1 ),
    /**
     * Понижение лимита заблокировано из-за количества просроченных понижений.
     */
    MODE_DISABLED_FOR_EXPIRED( 2 );

    /**
     * The stored value is code, not the ordinal. Changing a code orphans rows already saved with
     * it.
     */
    private final int code;

    private LimitMode( int code )
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Возвращает режим по коду или null, если код неизвестен.
     */
    public static LimitMode getLimitModeByCode( int code )
    {
        // An unknown code returns null rather than a default mode, so callers reading the column
        // must handle null.
        for( LimitMode mode : values() )
        {
            if( mode.code == code )
            {
                return mode;
            }
        }
        return null;
    }
}
