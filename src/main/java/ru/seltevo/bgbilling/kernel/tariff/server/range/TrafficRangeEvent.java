/*
 * Tells listeners that a contract's range was saved. It carries the tree node and period key that
 * identify the range, plus the saved counter, amount, limit and delta, all set once in the
 * constructor.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Сохранён диапазон договора: запись counter с объёмом amount из порога maxAmount, из них delta -
 * добавлено этим сохранением.
 */
public class TrafficRangeEvent
    extends Event
{
    private final long treeNodeId;
    private final long key;
    private final int counter;
    private final long amount;
    private final long maxAmount;
    private final long delta;

    public TrafficRangeEvent( int moduleId, int contractId, long treeNodeId, long key, int counter, long amount, long maxAmount, long delta )
    {
        // The base event gets the module and contract, with 0 for the user.
        super( moduleId, contractId, 0 );
        this.treeNodeId = treeNodeId;
        this.key = key;
        this.counter = counter;
        this.amount = amount;
        this.maxAmount = maxAmount;
        this.delta = delta;
    }

    public long getTreeNodeId()
    {
        return treeNodeId;
    }

    public long getKey()
    {
        return key;
    }

    public int getCounter()
    {
        return counter;
    }

    public long getAmount()
    {
        return amount;
    }

    public long getMaxAmount()
    {
        return maxAmount;
    }

    public long getDelta()
    {
        return delta;
    }
}
