package ru.seltevo.bgbilling.kernel.tariff.server.range;

/**
 * Накопленный объём диапазона договора: amount из порога maxAmount (0 - без порога), counter -
 * номер сохранённой записи, delta - добавленное с последнего сохранения.
 */
public class TrafficRange
{
    public int counter;
    public long amount;
    public long maxAmount;
    /**
     * Starts at 0. TrafficRangeDao.get adds it on top of the stored amount when rereading.
     */
    public long delta;

    public TrafficRange( int counter, long amount, long maxAmount )
    {
        this.counter = counter;
        this.amount = amount;
        this.maxAmount = maxAmount;
    }
}
