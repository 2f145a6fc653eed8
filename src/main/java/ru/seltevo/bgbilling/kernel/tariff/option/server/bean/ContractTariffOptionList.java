package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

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
        this.items = items;
    }
}
