package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.sql.Connection;

import ru.seltevo.common.sql.PreparedStatementCache;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Контекст потока тарификации: его соединение и подготовленные на нём запросы.
 */
public class TariffWorkerContext
    extends ThreadContext
{
    private final PreparedStatementCache psCache;

    public TariffWorkerContext( Connection con )
    {
        // Every cached statement is prepared on con, so they are usable only while con stays open.
        this.psCache = new PreparedStatementCache( con );
    }

    /**
     * Запросы, подготовленные на соединении потока.
     */
    public PreparedStatementCache getPSCache()
    {
        return psCache;
    }
}
