/*
 * Writes the charge types, optionally filtered by the flag parameter, as "el" elements with id and
 * title under a "chargeTypes" element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;

@Deprecated
public class ActionGetChargeTypes
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {

        try (ChargeTypeDao chargeTypeDao = new ChargeTypeDao(this.con);)
        {

            int flag = getIntParameter("flag", -1);

            Element ptNode = createElement(this.rootNode,
                                           "chargeTypes");

            // A missing flag (-1) passes null, so no flag filter is applied; any other value is
            // passed through as the filter.
            for (ChargeType type : chargeTypeDao.list(flag != -1 ? flag : null, 0, false))
            {
                Element el = createElement(ptNode, "el");
                el.setAttribute("id", String.valueOf(type.getId()));
                el.setAttribute("title", type.getTitle());
            }
        }
    }
}
