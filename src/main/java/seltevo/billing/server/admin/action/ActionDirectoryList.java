/*
 * Returns the items of one of four built-in payment or charge type directories, chosen by the dir
 * parameter, as entries under a "list" element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.common.model.IdTitle;

@Deprecated
public class ActionDirectoryList
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String dir = getParameter("dir", "");

        Element list = createElement(this.rootNode, "list");

        List<IdTitle> selectList = new ArrayList<>();

        // Both DAOs are opened whatever dir is, and try-with-resources closes them before the
        // items are written out.
        try (
            ChargeTypeDao chargeTypeDao = new ChargeTypeDao(this.con);
            PaymentTypeDao paymentTypeDao = new PaymentTypeDao(this.con)
        ) {
            // An empty or unrecognised dir matches no case, which leaves the "list" element empty.
            switch (dir) {
                case "contract_payment_types":
                    selectList.addAll(paymentTypeDao.directoryItems());
                    break;
                case "contract_charge_types":
                    selectList.addAll(chargeTypeDao.directoryItems());
                    break;
                // The "unedit_" variants call list with fixed arguments instead of directoryItems,
                // so they can return a different set of types.
                case "unedit_contract_payment_types":
                    selectList.addAll(paymentTypeDao.list(1, 0));
                    break;
                case "unedit_contract_charge_types":
                    selectList.addAll(chargeTypeDao.list(1, 0, false));
                    break;
            }
        }

        for (IdTitle en : selectList) {
            addListItem(list, en.getId(), en.getTitle());
        }
    }
}
