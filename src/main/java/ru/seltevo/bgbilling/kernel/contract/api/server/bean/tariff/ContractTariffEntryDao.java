/*
 * Builds one list of a contract's tariffs by merging two sources. The first is tariff plan records
 * read through ContractTariffDao, titled from the plan map that TariffPlanDao loads. The second,
 * added only when the request is for the contract itself, is the personal tariffs that
 * PersonalTariffManager reads. Both become ContractTariffEntry objects, and personal ones are
 * flagged with setPersonal(true). All DAOs share the caller's connection, and SQL failures reach
 * the caller as BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.TimeUtils;

/**
 * Общий список тарифов договора: записи тарифных планов договора (contract_tariff) с названиями
 * планов и персональные тарифы договора (contract_tree_link).
 */
public class ContractTariffEntryDao {

    /**
     * Caller's connection, handed to every DAO that list creates.
     */
    private final Connection con;

    public ContractTariffEntryDao(Connection con) {
        this.con = con;
    }

    /**
     * Тарифы договора, действующие на дату date (null - все): записи тарифных планов договора или
     * сущности entityId модуля entityMid (как в {@link ContractTariffDao#list(int, java.time.LocalDate, int, int)}),
     * а для самого договора (entityId не больше 0) - и его персональные тарифы.
     */
    public List<ContractTariffEntry> list(int contractId, Date date, int entityMid, int entityId) throws BGException {
        // Plan records go in first, then personal tariffs, each group in the order its source
        // returns it.
        List<ContractTariffEntry> result = new ArrayList<>();
        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(con)) {
            // All plans are loaded once, so each record needs a map lookup instead of a query of
            // its own.
            Map<Integer, TariffPlan> plans = tariffPlanDao.getTariffPlanMap();

            // The date is converted to the LocalDate form that ContractTariffDao.list takes.
            for (ContractTariff contractTariff : new ContractTariffDao(con).list(contractId, TimeUtils.convertDateToLocalDate(date), entityMid, entityId)) {
                // A plan id missing from the map gives a placeholder title instead of a failure,
                // e.g. "??? [#12]" for plan id 12.
                TariffPlan plan = plans.get(contractTariff.getTariffPlanId());
                result.add(new ContractTariffEntry()
                    .setId(contractTariff.getId())
                    .setTitle(plan != null ? plan.getTitle() : "??? [#" + contractTariff.getTariffPlanId() + "]")
                    .setDateFrom(contractTariff.getPeriod().getDateFrom())
                    .setDateTo(contractTariff.getPeriod().getDateTo())
                    .setReplacedFromContractTariffId(contractTariff.getReplacedFromContractTariffId()));
            }

            // Personal tariffs belong only to the contract itself. A request for entity 5 of some
            // module returns plan records alone, while entityId 0 or -1 also adds personal
            // tariffs.
            if (entityId <= 0) {
                PersonalTariffManager manager = new PersonalTariffManager(con);
                // Without a date every personal tariff of the contract is listed; with one, only
                // those whose period covers that day.
                for (PersonalTariff personalTariff : date != null ? manager.getPersonalTariffList(contractId, date) : manager.getPersonalTariffList(contractId)) {
                    result.add(new ContractTariffEntry()
                        .setId(personalTariff.getId())
                        .setTitle(personalTariff.getTitle())
                        .setDateFrom(TimeUtils.convertCalendarToDate(personalTariff.getDate1()))
                        .setDateTo(TimeUtils.convertCalendarToDate(personalTariff.getDate2()))
                        .setPersonal(true));
                }
            }
        } catch (SQLException e) {
            // An SQLException from any of the DAOs is wrapped, so callers deal only with
            // BGException.
            throw new BGException(e);
        }
        return result;
    }
}
