/*
 * Sets a contract's password, either from the value parameter or, when set_pswd is non-blank, from
 * a password generated with the server setup. A request without a contract is rejected. A log
 * entry with the current time, the contract and the acting user is written only when
 * updatePassword reports success.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPasswordLogDao;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.common.Utils;

public class ActionUpdateContractPassword extends ActionBase {

    @Override
    public void doAction() throws Exception {
        String value = getParameter("value", "");
        boolean isPswdAuto = Utils.notBlankString(getParameter("set_pswd"));
        if (isPswdAuto) {
            value = PswdGen.generatePassword(setup);
        }
        if (cid < 0) {
            throw new BGIllegalArgumentException();
        }

        if (updatePassword(value, value, isPswdAuto)) {
            new ContractPasswordLogDao(con).addContractPasswordLogItem(new ContractPasswordLogItem().setDatetime(new Date()).setContractId(cid).setUserId(userId));
        }
    }
}
