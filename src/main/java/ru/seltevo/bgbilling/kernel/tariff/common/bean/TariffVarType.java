package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Тип тарифной переменной; в БД хранится его код.
 */
public enum TariffVarType
{
    /** Число. */
    NUMBER( "number" ),
    /** Строка. */
    STRING( "string" ),
    /** Опция модуля: значение выбирается из списка, который даёт модуль (tariffVarListItems). */
    INET_OPTION( "inet_option" );

    /**
     * This code is what the database keeps. Changing it leaves stored rows with no matching type.
     */
    private final String code;

    private TariffVarType( String code )
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }

    /**
     * Тип по коду или null, если такого нет.
     */
    public static TariffVarType getTariffVarTypeByCode( String code )
    {
        for( TariffVarType type : values() )
        {
            // The match is case-sensitive: "NUMBER" finds nothing. A null code returns null and
            // throws nothing, because equals is called on the constant's code.
            if( type.code.equals( code ) )
            {
                return type;
            }
        }
        return null;
    }
}
