/*
 * Builds the XML reply for picking a contract tariff plan. When a positive id is given, it loads
 * that contract tariff record and writes its plan, period, comment and position into a tariffPlan
 * element. It then fills a tariffPlans element with selectable plans. Without useFilter it walks
 * the DAO's full plan list; with useFilter it passes the contract's labels, person type and title
 * so the DAO narrows the list. Both listing paths then apply the same per-plan skips. The plan
 * already on the record (tpid) is exempt from those skips.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.TimeUtils;

public class ActionContractTariffPlan extends ActionBase {

    @Override
    public void doAction() throws Exception {
        // The default -1 and also 0 both mean no existing record, so only a positive id loads
        // initial values; anything below -1 is rejected.
        int id = getIntParameter("id", -1);
        if (id < -1) {
            throw new BGIllegalArgumentException();
        }
        // Stays 0 when no record is loaded, so no real plan gets the always-listed exemption in
        // the listing methods.
        int tpid = 0;

        // исходные значения
        if (id > 0) {
            ContractTariffDao contractTariffDao = new ContractTariffDao(con);
            ContractTariff contractPlan = contractTariffDao.get(id);

            tpid = contractPlan.getTariffPlanId();

            Element tariffPlan = createElement(rootNode, "tariffPlan");
            tariffPlan.setAttribute("tpid", String.valueOf(tpid));
            tariffPlan.setAttribute("date1", TimeUtils.formatDate(contractPlan.getPeriod().getDateFrom()));
            tariffPlan.setAttribute("date2", TimeUtils.formatDate(contractPlan.getPeriod().getDateTo()));
            tariffPlan.setAttribute("comment", contractPlan.getComment());
            tariffPlan.setAttribute("pos", String.valueOf(contractPlan.getPosition()));
        }

        int moduleId = getIntParameter("mid", -1);
        // These flags are true only for the value 1; a missing or any other value counts as off.
        boolean showUsed = getIntParameter("showUsed", 0) == 1;
        boolean useFilter = getIntParameter("useFilter", 0) == 1;
        boolean tariffGroupFilter = getIntParameter("tariffGroupFilter", 0) == 1;

        // список доступных тарифных планов
        Element plansElement = createElement(rootNode, "tariffPlans");

        if (!useFilter) {
            listAvaliableTariffPlans(plansElement, tpid, showUsed, tariffGroupFilter, moduleId);
        } else {
            // With filtering on but no contract selected, the method returns with tariffPlans
            // already created but empty.
            if (cid < 0) {
                return;
            }

            Contract contract = ContractDao.getContract(con, cid);
            List<Integer> contractLabelIds = new ContractLabelDao(con).getContractLabelIds(cid);

            // Labels, person type and title are sent so the DAO can narrow the candidate plans to
            // those that fit this contract.
            listAvaliableTariffPlans(plansElement, tpid, showUsed, moduleId, contractLabelIds, contract.getPersonType(), contract.getTitle(), tariffGroupFilter);
        }

    }

    /**
     * Вывод списка тарифных планов
     */
    private void listAvaliableTariffPlans(Element element, int defaultID, boolean getUsed, boolean tariffGroupFilter, int mid) throws Exception {
        // Both DAOs share the action's connection and are closed when the loop ends;
        // tariffGroupDao is handed to the group check for each plan.
        try (
                TariffPlanDao planManager = new TariffPlanDao(con);
                TariffGroupDao tariffGroupDao = new TariffGroupDao(con);
        ) {
            // A plan other than defaultID is skipped when showUsed is set and it is not marked
            // used, or when mid >= 0 and it does not use that module. For example, with
            // getUsed=true and mid=-1, only used plans plus the current one remain. usesModule is
            // still called for negative mid, because it is evaluated before the mid test.
            for (TariffPlan plan : planManager.list()) {
                // текущий тарифный план выводится всегда
                if (plan.getId() != defaultID && ((getUsed && !plan.isUsed())
                        || (!planManager.usesModule(plan.getId(), mid) && mid >= 0)))
                    continue;

                // The tariff group test runs after the cheaper flag checks, and only when
                // tariffGroupFilter is on, since each call reads the contract's group from the
                // database.
                if (plan.getId() != defaultID && tariffGroupFilter && !isPlanInContractTariffGroup(plan, tariffGroupDao))
                    continue;

                addListItem(element, plan.getId(), plan.getTitle());
            }
        }
    }

    /**
     * Вывод списка тарифных планов
     */
    private void listAvaliableTariffPlans(Element element, int defaultID, boolean getUsed, int moduleId, List<Integer> contracLabelIds, int face, String title,
            boolean tariffGroupFilter) throws Exception {
        try (
                TariffPlanDao planManager = new TariffPlanDao(con);
                TariffGroupDao tariffGroupDao = new TariffGroupDao(con);
        ) {
            // Candidates come from the DAO already narrowed for this contract; the same used,
            // module and group skips are then applied to them.
            for (TariffPlan plan : planManager.getTariffPlanList(defaultID, contracLabelIds, face, title)) {
                // текущий тарифный план выводится всегда
                if (plan.getId() != defaultID && ((getUsed && !plan.isUsed())
                        || (!planManager.usesModule(plan.getId(), moduleId) && moduleId >= 0)))
                    continue;

                if (plan.getId() != defaultID && tariffGroupFilter && !isPlanInContractTariffGroup(plan, tariffGroupDao))
                    continue;

                addListItem(element, plan.getId(), plan.getTitle());
            }
        }
    }

    /**
     * Находится ли тарифный план в настоящий момент в группе тарифных планов, присвоенной контракту
     */
    private boolean isPlanInContractTariffGroup(TariffPlan plan, TariffGroupDao tariffGroupDao) throws Exception {
        // Stays false when the contract has no tariff group record or no item matches. With
        // tariffGroupFilter on, that leaves only the current plan listed.
        boolean result = false;

        // The current moment is taken once, and each group item counts only if this moment falls
        // within its date1–date2 range.
        Date dt = new Date();
        ContractTariffGroupDao contractTariffGroupDao = new ContractTariffGroupDao(con);
        // Looks up the group assigned to the contract in the inherited cid field, not in anything
        // taken from the plan.
        ContractTariffGroup contractTariffGroup = contractTariffGroupDao.get(cid);
        if (contractTariffGroup != null) {
            TariffGroup tariffGroup = tariffGroupDao.getTariffGroupById(contractTariffGroup.getTariffGroupId());
            List<TariffGroupTariff> tariffGroupItems = tariffGroup.getPlanList();
            for (TariffGroupTariff tariffItem : tariffGroupItems) {
                // An item is compared by id only when its period is active now, and the loop stops
                // at the first active match.
                if (TimeUtils.dateInRange(dt, tariffItem.getDate1(), tariffItem.getDate2()))
                    if (tariffItem.getId() == plan.getId()) {
                        result = true;
                        break;
                    }
            }
        }

        return result;
    }
}
