/*
 * Creates a tariff plan titled "New tariff plan", stores it and then loads it back by its id.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;

public class ActionAddTariffPlan extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        TariffPlan tariffPlan = new TariffPlan().setTitle( "New tariff plan" );
        int used = getIntParameter( "used", 0 );
        // Only a positive "used" parameter marks the plan as used; 0, a negative value or a
        // missing parameter leaves it unused.
        tariffPlan.setUsed( used > 0 );

        try (TariffPlanDao tariffPlanDao = new TariffPlanDao( con ))
        {
            tariffPlanDao.update( tariffPlan );
        }

        // Uses the id held by tariffPlan after the DAO update to load the stored plan.
        getTariffPlan( tariffPlan.getId() );
    }
}
