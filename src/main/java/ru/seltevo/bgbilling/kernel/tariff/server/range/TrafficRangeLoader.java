package ru.seltevo.bgbilling.kernel.tariff.server.range;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;

/**
 * Источник сохранённого состояния диапазона договора.
 */
public interface TrafficRangeLoader
{
    /**
     * Диапазон договора contractId узла treeNodeId с ключом периода key (без записи - пустой).
     */
    TrafficRange getRangedTraffic( TariffWorkerContext workerContext, int contractId, long treeNodeId, long key )
        throws BGException;
}
