package ru.seltevo.bgbilling.kernel.contract.limit.server;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.event.worker.BGFutureTaskWorker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Фоновый поток задач изменения лимита (contract_limit_period): с периодом отложенных задач
 * ({@link BGFutureTaskWorker}) исполняет задачи, день которых наступил
 * ({@link LimitManager#executeRestoreLimitTask(Calendar, String)}), и фиксирует изменения.
 */
public class LimitChangeTaskWorker
    extends BGFutureTaskWorker
{
    public LimitChangeTaskWorker()
    {
        super( "LimitChangeTaskWorker" );
    }

    @Override
    protected void runTasks()
        throws Exception
    {
        // One pooled connection per run. It is returned in finally even when a task throws, and in
        // that case commit is skipped.
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try
        {
            // фиксация под той же блокировкой, чтобы другой исполнитель не применил задачу дважды
            synchronized( LimitManager.limitMutex )
            {
                // A single now is passed to both steps, so the check and the execution use the
                // same moment.
                Calendar now = new GregorianCalendar();
                LimitManager limitManager = new LimitManager( con );
                // Tasks run only if init reports work. The commit below runs either way while the
                // lock is still held.
                if( limitManager.initRestoreLimitTask( now ) )
                {
                    limitManager.executeRestoreLimitTask( now, "Изменение лимита по задаче" );
                }
                con.commit();
            }
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }
}
