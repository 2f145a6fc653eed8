package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Подключённые тарифные опции договора по времени действия, для работы договора в памяти сервера.
 */
public class ContractTariffOptionList
{
    /**
     * Опция договора: время действия в миллисекундах, 0 - граница не задана.
     */
    public static class OptionItem
    {
        /** Опция (tariff_option.id). */
        public final int optionId;
        /** Подключение опции (contract_tariff_option.id). */
        public final int id;
        public final long timeFrom;
        /**
         * 0 stands for an unset bound. A Date at the epoch also becomes 0 and cannot be told apart
         * from null.
         */
        public final long timeTo;

        public OptionItem( int optionId, int id, long timeFrom, long timeTo )
        {
            this.optionId = optionId;
            this.id = id;
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
        }

        public OptionItem( int optionId, int id, Date timeFrom, Date timeTo )
        {
            this( optionId, id, timeFrom != null ? timeFrom.getTime() : 0, timeTo != null ? timeTo.getTime() : 0 );
        }
    }

    /** Опции в порядке начала действия. */
    public final List<OptionItem> items;

    public ContractTariffOptionList( List<OptionItem> items )
    {
        // The list is stored without copying or sorting, so callers pass items already ordered by
        // timeFrom.
        this.items = items;
    }

    /**
     * Новый список с подключением id опции optionId.
     */
    public ContractTariffOptionList add( int optionId, int id, long timeFrom, long timeTo )
    {
        // The copy leaves this instance unchanged. The sort is stable, so a new item goes after
        // existing ones with the same start, and items with timeFrom 0 come first. For example,
        // items starting at 100 and 300 plus a new one at 200 give the order 100, 200, 300.
        List<OptionItem> result = new ArrayList<>( items );
        result.add( new OptionItem( optionId, id, timeFrom, timeTo ) );
        result.sort( Comparator.comparingLong( item -> item.timeFrom ) );
        return new ContractTariffOptionList( result );
    }

    /**
     * Новый список с изменённым временем подключения id (или с ним, если его не было).
     */
    public ContractTariffOptionList update( int optionId, int id, long timeFrom, long timeTo )
    {
        // If id is absent, remove changes nothing and this works as add.
        return remove( optionId, id, timeFrom, timeTo ).add( optionId, id, timeFrom, timeTo );
    }

    /**
     * Новый список без подключения id.
     */
    public ContractTariffOptionList remove( int optionId, int id, long timeFrom, long timeTo )
    {
        List<OptionItem> result = new ArrayList<>( items );
        // Only id is matched, so every item with that id is removed. optionId and the times do not
        // affect the result.
        result.removeIf( item -> item.id == id );
        return new ContractTariffOptionList( result );
    }
}
