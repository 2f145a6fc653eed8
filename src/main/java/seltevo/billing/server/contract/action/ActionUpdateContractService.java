/*
 * Creates or updates a contract's link to a service over a date period. It validates the period,
 * returns without saving when the service or contract id is not positive, and applies
 * closed-period rules to the old and new dates. It then saves the record and queues update events
 * that are published after the commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;
import ru.seltevo.bgbilling.kernel.event.events.ContractServicesChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ServiceUpdateEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

public class ActionUpdateContractService extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", 0);
        int sid = getIntParameter("sid", -1);
        // This local cid, read from the request, hides the inherited cid field for the rest of the
        // method.
        int cid = getIntParameter("cid", -1);
        Date dateFrom = getDateParameter("date1", null);
        Date dateTo = getDateParameter("date2", null);

        // The period is checked before the id checks, so it applies even to requests that later
        // return early.
        ServerUtils.checkPeriod(dateFrom, dateTo);

        if (sid <= 0 || cid <= 0) {
            return;
        }

        ContractServiceDao manager = new ContractServiceDao(con);

        {
            Calendar closedDate = null;

            // A non-null date means closed-period checking is enabled for this action, module
            // (inherited mid) and user.
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractService", mid, userId)) != null) {
                Date oldDate1 = null;
                Date oldDate2 = null;
                // For an edit (id > 0), the stored dates are loaded so the checker sees both the
                // old and the new range; a new record passes null old dates.
                if (id > 0) {
                    ContractService old = manager.getContractServiceById(id);
                    oldDate1 = old.getDateFrom();
                    oldDate2 = old.getDateTo();
                }

                ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate1, oldDate2, dateFrom, dateTo);
            }
        }

        ContractService contractService = new ContractService()
                .setId(id)
                .setContractId(cid)
                .setServiceId(sid)
                .setDateFrom(dateFrom)
                .setDateTo(dateTo)
                .setComment(getParameter("comment", ""))
                ;

        // The id is passed through as read, with 0 when the parameter is absent.
        manager.updateContractService(contractService);

        if (contractService != null) {
            // Both events are queued with publishAfterCommit, so listeners see them only once the
            // transaction commits.
            context.publishAfterCommit(new ServiceUpdateEvent(userId, contractService));
            context.publishAfterCommit(new ContractServicesChangedEvent(cid));
        }
    }
}
