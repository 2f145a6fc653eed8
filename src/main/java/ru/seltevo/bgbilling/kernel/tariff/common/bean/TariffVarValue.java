package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Значение тарифной переменной по ключу (таблица tariff_vars_value): у переменной может быть
 * таблица значений, например цена по скорости.
 */
public class TariffVarValue
{
    /**
     * Id of the TariffVar this value belongs to. One variable can have many values, one per key.
     */
    private int tariffVarId;
    private String key;
    private String value;

    public int getTariffVarId()
    {
        return tariffVarId;
    }

    public TariffVarValue setTariffVarId( int tariffVarId )
    {
        this.tariffVarId = tariffVarId;
        return this;
    }

    public String getKey()
    {
        return key;
    }

    public TariffVarValue setKey( String key )
    {
        this.key = key;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public TariffVarValue setValue( String value )
    {
        this.value = value;
        return this;
    }
}
