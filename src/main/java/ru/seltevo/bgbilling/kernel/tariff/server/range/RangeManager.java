/*
 * Keeps a per-contract in-memory cache of accumulated traffic amounts, keyed by tree node and
 * range key, and caps each addition at a per-range maximum. The addRangedTraffic methods find or
 * create a contract's entry, load a missing range through the given loader, and then add the
 * allowed part of the amount under that entry's lock. In realtime mode the instance subscribes to
 * TrafficRangeEvent, and notify merges counters reported by events into ranges already cached.
 * updateCache either drops the whole cache or refreshes every cached range through the DAO that a
 * subclass supplies. Subclasses must set tablename before the SQL query methods run.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;

abstract public class RangeManager
    extends BGLogger
    implements EventListener<TrafficRangeEvent>, TrafficRangeLoader
{
    /**
     * Module id used to filter the TrafficRangeEvent subscription made in the constructor.
     */
    protected final int moduleId;

    /**
     * Maps contract id to its cached ranges. The concurrent map lets lookups run without locks,
     * while each entry's own lock guards its inner range map.
     */
    private final ConcurrentMap<Integer, TrafficRangeEntry> rangedTrafficMap;

    /**
     * Concatenated directly into the SQL text of both query methods, so it must be assigned before
     * either of them is called.
     */
    protected String tablename;

    /**
     * Turns on both event subscription and pruning of old range keys in addRangedTraffic.
     */
    private final boolean realtime;

    public RangeManager(int moduleId, boolean realtime)
        throws BGException
    {
        this.rangedTrafficMap = new ConcurrentHashMap<>( 256 );
        this.moduleId = moduleId;
        this.realtime = realtime;

        if( realtime )
        {
            EventProcessor.getInstance().addListener( this, TrafficRangeEvent.class, moduleId, null );
        }
    }

    public TrafficRangeEntry getRangedTrafficEntry(int contractId)
    {
        TrafficRangeEntry entry = rangedTrafficMap.get( contractId );
        if( entry == null )
        {
            TrafficRangeEntry newEntry = new TrafficRangeEntry();
            // putIfAbsent makes threads that race for one contract share a single entry. The
            // losing thread's newEntry is discarded and the stored one is used.
            entry = rangedTrafficMap.putIfAbsent( contractId, newEntry );
            if( entry == null )
                entry = newEntry;
        }
        return entry;
    }

    public void removeRangedTrafficEntry(int contractId)
    {
        // The next getRangedTrafficEntry call for this contract creates an empty entry, so every
        // range is loaded again on first use.
        rangedTrafficMap.remove( contractId );
    }

    @Deprecated
    protected TrafficRange getRangedTraffica(final TariffWorkerContext workerContext, final int contractId, final long treeNodeId, final long key)
        throws BGException
    {
        return getRangedTraffic( workerContext, contractId, treeNodeId, key );
    }

    @Override
    public TrafficRange getRangedTraffic(final TariffWorkerContext workerContext, final int contractId, final long treeNodeId, final long key)
        throws BGException
    {
        // Default loader behaviour: read the latest stored record for the range.
        return getCurrentRangedTraffic( workerContext, contractId, treeNodeId, key );
    }

    // Получает сумму от последней записи диапазона соответствующей по ключу диапазона (с максимальными yy и mm)
    protected final TrafficRange getCurrentRangedTraffic(final TariffWorkerContext workerContext, final int contractId, final long treeNodeId, final long key)
        throws BGException
    {
        try
        {
            // ORDER BY yy DESC, mm DESC LIMIT 1 keeps only the newest month's row. When no row
            // exists, a zeroed range is returned instead of null.
            String query = "SELECT counter, amount, maxAmount FROM " + tablename
                    + " WHERE contractId=? AND treeNodeId=? AND rangeKey=?" + " ORDER BY yy DESC, mm DESC LIMIT 1";
            TrafficRange rangedTraffic;

            try( ResultSet rs = workerContext.getPSCache().execute( query, contractId, treeNodeId, key ) )
            {
                if( rs.next() )
                    rangedTraffic = new TrafficRange( rs.getInt( 1 ), rs.getLong( 2 ), rs.getLong( 3 ) );
                else
                    rangedTraffic = new TrafficRange( 0, 0, 0 );
            }
            return rangedTraffic;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    // Получает сумму от последней записи диапазона из предыдущих месяцев
    public TrafficRange getPrevMonthTraffic(Date month, TariffWorkerContext workerContext, final int contractId, final long treeNodeId, long key)
        throws BGException
    {
        try
        {
            int yy = TimeUtils.convertDateToCalendar( month ).get( Calendar.YEAR );
            // Calendar.MONTH counts from zero, so +1 gives 1..12. For a March date, mm is 3, and
            // the query matches rows from any earlier year or from the same year with mm below 3.
            int mm = TimeUtils.convertDateToCalendar( month ).get( Calendar.MONTH ) + 1;

            String query = "SELECT counter, amount, maxAmount " + " FROM " + tablename
                    + " WHERE contractId=? AND treeNodeId=? AND rangeKey=? " + " AND ( (yy < ? ) or ( yy = ? AND mm < ? ) ) " + " ORDER BY yy DESC, mm DESC LIMIT 1";

            // Stays zeroed when no earlier month exists, so callers never get null.
            TrafficRange rangeTraffic = new TrafficRange( 0, 0, 0 );

            try( ResultSet rs = workerContext.getPSCache().execute( query, new Object[] { contractId, treeNodeId, key, yy, yy, mm } ) )
            {
                if( rs.next() )
                    rangeTraffic = new TrafficRange( rs.getInt( 1 ), rs.getLong( 2 ), rs.getLong( 3 ) );
            }
            return rangeTraffic;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    protected long addRangedTraffic(final TrafficRangeEntry rangedTrafficEntry, final TariffWorkerContext workerContext,
        final int contractId, final long treeNodeId, final long rangeKey, final long maxAmount, final long amount,
        final TrafficRangeLoader trafficRangeLoader)
        throws BGException
    {
        getLogger().debug( "addRangedTraffic(RangeManager:1)" );

        // The lock stays held for the whole method, including any database load at the loader
        // call, so additions for one contract run one after another.
        rangedTrafficEntry.lock();
        try
        {
            // searchKey is a mutable key reused for lookups, which means it may only be touched
            // under the lock. A fresh TrafficRangeKey copy is stored in the map, because searchKey
            // changes on the next call.
            final TrafficRangeKey key = rangedTrafficEntry.searchKey;
            key.setKey( treeNodeId, rangeKey );
            getLogger().debug( "key = {}; treeNodeId = {}; rangeKey = {}", key, treeNodeId, rangeKey );
            TrafficRange rangedTraffic = rangedTrafficEntry.map.get( key );
            getLogger().debug( "rangedTraffic = {}", rangedTraffic );
            if( rangedTraffic == null )
            {
                getLogger().debug( "realtime = {}", realtime );

                // удаление записей со старыми rangeKey для treeNodeId
                if( realtime && rangedTrafficEntry.map.size() > 8 )
                {
                    // Starts at 0, so keys that are 0 or below are never picked as minKey.
                    long minKey = 0;
                    Iterator<Map.Entry<TrafficRangeKey, TrafficRange>> iter = rangedTrafficEntry.map.entrySet().iterator();
                    while( iter.hasNext() )
                    {
                        Map.Entry<TrafficRangeKey, TrafficRange> e = iter.next();
                        TrafficRangeKey oldKey = e.getKey();

                        // ищем наибольший rangeKey этой нодки, меньший текущего
                        if( oldKey.treeNodeId == key.treeNodeId )
                        {
                            // Example: node keys 3, 5 and 7 with a current key of 9 give minKey 7.
                            // The second pass then removes 3 and 5 but keeps 7.
                            if( oldKey.key < key.key && oldKey.key > minKey )
                            {
                                minKey = oldKey.key;
                            }
                        }
                    }

                    // удаляем диапазоны нодок без дельты с ключами меньше, чем найденный выше
                    Iterator<Map.Entry<TrafficRangeKey, TrafficRange>> iter1 = rangedTrafficEntry.map.entrySet().iterator();
                    while( iter1.hasNext() )
                    {
                        Map.Entry<TrafficRangeKey, TrafficRange> e = iter1.next();
                        TrafficRangeKey oldKey = e.getKey();
                        TrafficRange oldValue = e.getValue();
                        // Only ranges with no pending delta are removed, so amounts not yet
                        // applied elsewhere stay in the cache.
                        if( oldKey.treeNodeId == key.treeNodeId
                            && oldValue.delta == 0
                            && oldKey.key < minKey )
                        {
                            getLogger().debug( "Remove old TrafficRange from cache {}", key );
                            iter1.remove();
                        }
                    }
                }

                // The loader may be this manager or another object. The maxAmount it returns is
                // replaced by the caller's value.
                rangedTraffic = trafficRangeLoader.getRangedTraffic( workerContext, contractId, treeNodeId, key.key );
                rangedTraffic.maxAmount = maxAmount;
                rangedTrafficEntry.map.put(new TrafficRangeKey( key.treeNodeId, key.key ), rangedTraffic );
            }

            if( getLogger().isDebugEnabled() )
            {
                getLogger().debug( "addRangedTraffic(RangeManager:2) rangedTraffic = {}", rangedTraffic );
            }

            getLogger().debug( "addRangedTraffic(RangeManager:2) amount = {}; maxAmount = {}; rangedTraffic.amount = {}", amount, maxAmount, rangedTraffic.amount );

            long delta;
            // если нет ограничения
            if( maxAmount == 0 )
            {
                delta = amount;
            }
            else
            {
                // остаток до порога
                delta = maxAmount - rangedTraffic.amount;

                // порог достигнут, нечего добавлять
                if( delta == 0 )
                {
                    // -1 tells the caller that nothing was added because the cap is already
                    // reached or exceeded.
                    return -1;
                }
                else if( delta < 0 )
                {
                    getLogger().debug( "addRangedTraffic(RangeManager:2) перебор на delta = {}", delta );
                    return -1;
                }
                // не больше остатка до порога
                delta = Math.min( amount, delta );
            }

            if( getLogger().isDebugEnabled() )
            {
                getLogger().debug( "addRangedTraffic(RangeManager:2) delta: = {}", delta );
            }

            rangedTraffic.amount += delta;
            rangedTraffic.delta += delta;
            rangedTraffic.maxAmount = maxAmount;

            // Marks the entry as changed locally. notify reads this flag to decide whether to add
            // event deltas or replace the amount.
            if( delta != 0 || amount != 0 )
            {
                rangedTrafficEntry.delta = true;
            }

            if( getLogger().isDebugEnabled() )
            {
                getLogger().debug( "Add to " + key + " delta=" + delta + " (amount=" + rangedTraffic.amount + ", maxAmount=" + maxAmount + ")" );
            }

            // Only an uncapped negative amount can reach this point. The value is shifted down by
            // one, so -1 becomes -2 and a negative result is never -1, the "nothing added" value.
            if( delta < 0 )
            {
                delta--;
            }
            return delta;
        }
        finally
        {
            rangedTrafficEntry.unlock();
        }
    }

    /**
     * Builds the range key with TrafficRangeKey.getKey from mode, type, period, option and time,
     * then delegates to the locked core method.
     */
    public long addRangedTraffic(final TariffWorkerContext workerContext,
        final int contractId, final int accountingPeriodId, final int contractTariffOptionId, final long treeNodeId,
        final int mode, final int type, final Calendar time, final long maxAmount, final long amount,
        final TrafficRangeLoader trafficRangeLoader, final Date dateFrom, final Date dateTo)
        throws BGException
    {
        getLogger().debug( "addRangedTraffic(RangeManager:2)" );
        final TrafficRangeEntry rangedTrafficEntry = getRangedTrafficEntry( contractId );

        final long key = TrafficRangeKey.getKey( mode, type, accountingPeriodId, contractTariffOptionId, time );

        return addRangedTraffic( rangedTrafficEntry, workerContext, contractId, treeNodeId, key, maxAmount, amount, trafficRangeLoader );
    }

    /**
     * Same as the overload above, but the caller supplies the range key directly.
     */
    public long addRangedTraffic(final TariffWorkerContext workerContext,
        final int contractId, final long treeNodeId, final long rangeKey, final long maxAmount, final long amount,
        final TrafficRangeLoader trafficRangeLoader, final Date dateFrom, final Date dateTo)
        throws BGException
    {
        getLogger().debug( "addRangedTraffic(RangeManager:3)" );
        final TrafficRangeEntry rangedTrafficEntry = getRangedTrafficEntry( contractId );
        return addRangedTraffic( rangedTrafficEntry, workerContext, contractId, treeNodeId, rangeKey, maxAmount, amount, trafficRangeLoader );
    }

    @Override
    public void notify(TrafficRangeEvent e, EventListenerContext ctx)
        throws BGException
    {
        // Events for contracts with no cached entry are ignored, since their ranges are read from
        // the database on first use.
        final TrafficRangeEntry rangedTrafficEntry = rangedTrafficMap.get( e.getContractId() );
        if( rangedTrafficEntry != null )
        {
            rangedTrafficEntry.lock();
            try
            {
                final TrafficRangeKey key = rangedTrafficEntry.searchKey;
                key.setKey( e.getTreeNodeId(), e.getKey() );
                TrafficRange rangedTraffic = rangedTrafficEntry.map.get( key );
                if( rangedTraffic == null )
                {
                    // A range not yet cached is created straight from the event's counter, amount
                    // and maximum.
                    rangedTrafficEntry.map.put(new TrafficRangeKey( key.treeNodeId, key.key ), rangedTraffic = new TrafficRange( e.getCounter(), e.getAmount(), e.getMaxAmount() ) );
                }
                else if( e.getCounter() > rangedTraffic.counter )
                {
                    // The counter is advanced in both branches, so each event's delta is added
                    // only once.
                    if( rangedTrafficEntry.delta )
                    {
                        rangedTraffic.counter = e.getCounter();
                        rangedTraffic.amount += e.getDelta();
                        rangedTraffic.maxAmount = e.getMaxAmount();
                    }
                    else
                    {
                        rangedTraffic.counter = e.getCounter();
                        rangedTraffic.amount = e.getAmount();
                        rangedTraffic.maxAmount = e.getMaxAmount();
                    }
                }
            }
            finally
            {
                rangedTrafficEntry.unlock();
            }
        }
    }

    public PreparedStatement createUpdatePS(Connection con, int moduleId, Calendar time)
    {
        // Returns null in this class.
        return null;
    }

    public void updateCache(final ConnectionSet connectionSet, final boolean canClear)
            throws BGException
    {
        // Clearing drops every entry, including pending deltas and change flags, so all ranges are
        // reloaded later.
        if( canClear )
        {
            getLogger().info( "Clear trafficRange cache" );
            rangedTrafficMap.clear();
        }
        else
        {
            getLogger().info( "Updating trafficRange cache" );
            final TrafficRangeDao rangeDao = getTrafficRangeDao( connectionSet );
            // Each entry is locked while its ranges are refreshed in place through rangeDao.get,
            // so this cannot interleave with addRangedTraffic or notify on the same contract.
            for( Map.Entry<Integer, TrafficRangeEntry> e : rangedTrafficMap.entrySet() )
            {
                final Integer contractId = e.getKey();
                final TrafficRangeEntry rangeEntry = e.getValue();
                rangeEntry.lock();
                try
                {
                    for( Map.Entry<TrafficRangeKey, TrafficRange> ee : rangeEntry.map.entrySet() )
                    {
                        final TrafficRangeKey key = ee.getKey();
                        final TrafficRange range = ee.getValue();
                        rangeDao.get( contractId, key, range );
                    }
                }
                finally
                {
                    rangeEntry.unlock();
                }
            }
            rangeDao.close();
            getLogger().info( "TrafficRange cache updated" );
        }
    }

    protected abstract TrafficRangeDao getTrafficRangeDao(ConnectionSet connectionSet)
            throws BGException;

    public Map<Integer, TrafficRangeEntry> rangedTrafficMap()
    {
        // Read-only view of the map only. The entries inside can still change and need their own
        // lock.
        return Collections.unmodifiableMap( rangedTrafficMap );
    }
}
