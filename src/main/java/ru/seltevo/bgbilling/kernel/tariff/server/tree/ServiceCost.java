/*
 * Holds one service's cost as computed by a tariff tree node: an unchanging pair of service id and
 * amount.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.math.BigDecimal;

/**
 * Стоимость услуги, насчитанная узлом дерева тарифа по запросу тарификации.
 */
public class ServiceCost
{
    private final int serviceId;
    /**
     * BigDecimal keeps the amount exact, without binary rounding.
     */
    private final BigDecimal cost;

    public ServiceCost( int serviceId, BigDecimal cost )
    {
        this.serviceId = serviceId;
        this.cost = cost;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public BigDecimal getCost()
    {
        return cost;
    }
}
