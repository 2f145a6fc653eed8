package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.util.Calendar;

/**
 * Ключ диапазона договора: узел тарифа и ключ периода, в котором копится объём.
 */
public class TrafficRangeKey
{
    /** Объём копится за календарный месяц. */
    public static final int TYPE_MONTH = 0;
    /** Объём копится за расчётный период. */
    public static final int TYPE_ACCOUNTING_PERIOD = 1;
    /** Объём копится за время действия тарифной опции договора. */
    public static final int TYPE_TARIFF_OPTION = 2;

    public long treeNodeId;
    public long key;

    public TrafficRangeKey( long treeNodeId, long key )
    {
        setKey( treeNodeId, key );
    }

    public void setKey( long treeNodeId, long key )
    {
        this.treeNodeId = treeNodeId;
        this.key = key;
    }

    /**
     * Ключ периода: режим mode и тип type в старших разрядах, ниже - период типа type (ггггММ
     * месяца time, код расчётного периода или тарифной опции), так что более поздний период того
     * же режима и типа даёт больший ключ.
     */
    public static long getKey( int mode, int type, int accountingPeriodId, int contractTariffOptionId, Calendar time )
    {
        long period = switch( type )
        {
            // Calendar.MONTH counts from 0, so MONTH 0 of year Y gives Y*100+1.
            case TYPE_MONTH -> time.get( Calendar.YEAR ) * 100L + time.get( Calendar.MONTH ) + 1;
            case TYPE_ACCOUNTING_PERIOD -> accountingPeriodId;
            case TYPE_TARIFF_OPTION -> contractTariffOptionId;
            default -> throw new IllegalArgumentException( "Unknown range type " + type );
        };
        // Mode takes bits 56 and up, type takes bits 48-55 and the period takes the low 48 bits.
        // Type must stay below 256, and the period must be non-negative and below 2^48, or the
        // fields overlap. For example, mode 1, type 1, period 7 give 0x0101000000000007.
        return ((long)mode << 56) | ((long)type << 48) | period;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof TrafficRangeKey other && other.treeNodeId == treeNodeId && other.key == key;
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields that equals compares, so equal keys hash alike.
        return Long.hashCode( treeNodeId ) * 31 + Long.hashCode( key );
    }
}
