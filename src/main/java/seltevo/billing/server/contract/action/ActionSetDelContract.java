/*
 * Loads contract cid, sets its hidden flag from the del parameter, stores it and then announces
 * the change with a ContractModifiedEvent.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;

/**
 * Скрывает договор cid (параметр del=1) или снова показывает его (del=0).
 */
public class ActionSetDelContract extends ActionBase {

    @Override
    public void doAction() throws Exception {
        try (ContractDao contractDao = new ContractDao(con, userId)) {
            Contract contract = contractDao.get(cid);
            if (contract == null) {
                throw new BGMessageException("Договор не найден в базе");
            }
            // Only del=1 hides the contract; 0, an absent parameter or any other number such as 2
            // makes it visible again.
            contractDao.update(contract.setHidden(getIntParameter("del", 0) == 1));
            context.publishAfterCommit(new ContractModifiedEvent(userId, cid));
        }
    }
}
