/*
 * Sets the start date of contract cid after checking it against the closed period and the
 * contract's end date, then saves it and publishes a ContractModifiedEvent.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

/**
 * Дата начала договора cid: параметр value (dd.MM.yyyy). Дата в закрытом периоде и дата позже
 * даты окончания договора не принимаются.
 */
public class ActionUpdateContractDate1 extends ActionBase {

    @Override
    public void doAction() throws Exception {
        Date date = getDateParameter("value");
        // A null date is rejected before the contract is read, and the message quotes the raw
        // value text.
        if (date == null) {
            throw new BGMessageException("Неверная дата начала договора: \"" + getParameter("value", "") + "\"");
        }
        try (ContractDao contractDao = new ContractDao(con, userId)) {
            Contract contract = contractDao.get(cid);
            if (contract == null) {
                throw new BGMessageException("Договор не найден в базе");
            }
            Calendar closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractDate1", mid, userId);
            // The closed-period check runs only when a closed date comes back, and it gets both
            // the old and the new start date.
            if (closedDate != null) {
                ClosedDateChecker.checkDatesForUpdate(closedDate, contract.getDateFrom(), date);
            }
            // after is strict, so a start on the end date itself is accepted and one day later is
            // rejected. A contract without an end date takes any start.
            if (contract.getDateTo() != null && date.after(contract.getDateTo())) {
                throw new BGMessageException("Дата начала договора позже даты его окончания");
            }
            contractDao.update(contract.setDateFrom(date));
            context.publishAfterCommit(new ContractModifiedEvent(userId, cid));
        }
    }
}
