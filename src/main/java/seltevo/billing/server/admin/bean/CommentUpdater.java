/*
 * Queue task that finds every contract linked to one comment pattern and has the contract DAO
 * rebuild each contract's comment, one contract at a time, on the connection the task runner
 * passes in.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;

/**
 * Задача очереди: пересоздаёт комментарии договоров, построенные по шаблону комментария.
 */
public class CommentUpdater
    extends RunTask
{
    private static final long serialVersionUID = 1L;

    private final int patternId;

    /**
     * @param patternId код шаблона комментария договора
     */
    public CommentUpdater( int patternId )
    {
        this.patternId = patternId;
    }

    @Override
    public String getDescription()
    {
        return "Обновление комментариев договоров по шаблону " + patternId;
    }

    @Override
    public void run( Connection con )
        throws Exception
    {
        // The DAO is closed by try-with-resources after the loop, but the connection is not. If
        // one update throws, the loop stops and the remaining contracts are left unchanged.
        try( ContractDao contractDao = new ContractDao( con, 0 ) )
        {
            for( int contractId : contractDao.getContractIdsByPatternId( patternId ) )
            {
                contractDao.updateContractComment( contractId );
            }
        }
    }
}
