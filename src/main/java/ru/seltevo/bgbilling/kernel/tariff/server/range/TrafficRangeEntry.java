package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Диапазоны одного договора в памяти; читать и менять их можно только под {@link #lock()}.
 */
public class TrafficRangeEntry
{
    private final ReentrantLock lock = new ReentrantLock();

    /** Ключ для поиска в map под блокировкой; в map не кладётся. */
    public final TrafficRangeKey searchKey = new TrafficRangeKey( 0, 0 );

    /**
     * Keys must not change after insertion, because hashCode depends on both fields. Lookups go
     * through searchKey under the lock.
     */
    public final Map<TrafficRangeKey, TrafficRange> map = new HashMap<>();

    /** Есть несохранённые добавления. */
    public boolean delta;

    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }
}
