/*
 * Reads and writes contract tariff rows in the contract_tariff table and their per-row variable
 * values in contract_tariff_vars, over the connection given to the constructor. Rows become
 * ContractTariff beans through getFromRS, which every list method reuses, while inserts and
 * updates go through updateImpl and the base class helpers. Variable lookups join tariff_vars
 * definitions with contract_tariff_vars overrides, so a variable without an override still comes
 * back with its default. Deletions remove contract_tariff_vars rows before the contract_tariff
 * rows they point to.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * DAO для работы со сменами.
 *
 */
public class ContractTariffDao extends AbstractIdDao<ContractTariff> {

    /**
     * Binds the DAO to the contract_tariff table; the base class keeps the connection and name as
     * con and tableName, which the queries on that table use.
     */
    public ContractTariffDao(Connection con) {
        super(con, "contract_tariff");
    }

    @Override
    protected ContractTariff getFromRS(ResultSet rs) throws SQLException {
        // ResultSet.getInt yields 0 for SQL NULL, so a NULL replaced_from arrives as 0; updateImpl
        // stores 0 back as NULL, so the value round-trips. The SQL filters below treat a NULL
        // date1 or date2 as an open end of the period.
        return new ContractTariff()
        .setId(rs.getInt("id"))
        .setContractId(rs.getInt("cid"))
        .setPeriod(new Period(
            TimeUtils.convertSqlDateToDate(rs.getDate("date1")),
            TimeUtils.convertSqlDateToDate(rs.getDate("date2"))))
        .setTariffPlanId(rs.getInt("tpid"))
        .setTariffGroupId(rs.getInt("tariff_group_id"))
        .setComment(rs.getString("comment"))
        .setPosition(rs.getInt("pos"))
        .setEntityModuleId(rs.getInt("emid"))
        .setEntityId(rs.getInt("eid"))
        .setReplacedFromContractTariffId(rs.getInt("replaced_from"))
        ;
    }

    @Override
    protected void updateImpl(ContractTariff contractTariff) throws SQLException {
        Objects.requireNonNull(contractTariff);
        // A positive id means the row exists and is updated; zero or negative means a new row is
        // inserted.
        boolean update = contractTariff.getId() > 0;
        // Stays -1 when no replaced_from is set, so the duplicate check below cannot fire in that
        // case.
        int count = -1;

        // Only one row may replace a given row, so this counts other rows already pointing to the
        // same replaced_from. On update the row itself is excluded, e.g. row 7 with
        // replaced_from=3 saved again finds 0 others and passes.
        if (contractTariff.getReplacedFromContractTariffId() > 0) {
            String query =
                "SELECT count(*) FROM " + tableName + " WHERE replaced_from=?" +
                    (update ? " AND id<>?" : "");

            try (PreparedStatement psSelect = con.prepareStatement(query)) {
                psSelect.setInt(1, contractTariff.getReplacedFromContractTariffId());

                if (update) {
                    psSelect.setInt(2, contractTariff.getId());
                }

                try (ResultSet rs = psSelect.executeQuery()) {
                    // count(*) yields a single row, so the loop reads exactly one value.
                    while (rs.next()) {
                        count = rs.getInt(1);
                    }
                }
            }
        }

        // The same column list serves insert and update; the base class helpers choose the command
        // and the id condition from the update flag.
        String query =
            sqlCommandAndTable(update)
            + " SET cid=?, date1=?, date2=?, tpid=?, comment=?, pos=?, emid=?, eid=?, replaced_from=?, tariff_group_id=?"
            + sqlWhereId(update);
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            // Thrown after the statement is prepared but before anything is bound or executed, so
            // a duplicate leaves the table unchanged.
            if (count >= 1)
                throw new SQLException("Дублирование смены тарифа");

            int i = 1;
            ps.setInt(i++, contractTariff.getContractId());
            ps.setDate(i++, TimeUtils.convertDateToSqlDate(contractTariff.getPeriod().getDateFrom()));
            ps.setDate(i++, TimeUtils.convertDateToSqlDate(contractTariff.getPeriod().getDateTo()));
            ps.setInt(i++, contractTariff.getTariffPlanId());
            ps.setString(i++, contractTariff.getComment());
            ps.setInt(i++, contractTariff.getPosition());
            ps.setInt(i++, contractTariff.getEntityModuleId());
            ps.setInt(i++, contractTariff.getEntityId());
            // A non-positive replaced_from is written as NULL rather than 0.
            if (contractTariff.getReplacedFromContractTariffId() > 0) {
                ps.setInt(i++, contractTariff.getReplacedFromContractTariffId());
            } else {
                ps.setNull(i++, Types.INTEGER);
            }
            ps.setInt(i++, contractTariff.getTariffGroupId());

            // i is now 11, the next free placeholder, and is handed to the base class together
            // with the bean.
            executeUpdate(contractTariff, i, ps);
        }
    }

    /**
     * Detaches a row from the one it replaced; the replaced row can then be pointed to again
     * without tripping the duplicate check in updateImpl.
     */
    public void clearContractTariffReplacedFromId(int contractTariffId) throws SQLException {
        String query = "UPDATE " + tableName + " SET replaced_from=null WHERE id=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractTariffId);
            ps.executeUpdate();
        }
    }

    /**
     * Reassigns the row to another contract and returns it re-read through get, so the caller sees
     * the stored state. Its variable values stay attached because they key on the row id, not the
     * contract.
     */
    public ContractTariff moveContractTariff(int contractTariffId, int toConractId) throws SQLException {
        String query = "UPDATE " + tableName + " SET cid=? WHERE id=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int i = 1;
            ps.setInt(i++, toConractId);
            ps.setInt(i++, contractTariffId);
            ps.executeUpdate();
        }

        return get(contractTariffId);
    }

    /**
     * Returns every row of the contract whatever its entity or end date, earliest start first.
     */
    public List<ContractTariff> list(int contractId) throws SQLException {
        List<ContractTariff> result = new ArrayList<>();
        String query =
        "SELECT * FROM " + tableName + " WHERE cid=?"
        + " ORDER BY date1";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int i = 1;
            ps.setInt(i++, contractId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }

        return result;
    }

    /**
     * Список смен тарифа контрака.
     * @param contractId идентификатор контракта
     * @param hiddenClosed true - не отображать смены, завершившиеся до текущей даты
     * @return
     * @throws SQLException
     */
    public List<ContractTariff> list(int contractId, boolean hiddenClosed) throws SQLException {
        // Passing 0 and 0 limits the result to rows with emid=0 and eid=0, that is rows not bound
        // to an entity.
        return list(contractId, hiddenClosed, 0, 0);
    }

    /**
     * Список смен тарифа контракта для определенной сущности из определенного модуля.
     * @param contractId
     * @param hiddenClosed
     * @param entityModuleId
     * @param entityId
     * @return
     * @throws SQLException
     */
    public List<ContractTariff> list(int contractId, boolean hiddenClosed, int entityModuleId, int entityId) throws SQLException {
        List<ContractTariff> result = new ArrayList<>();
        // A negative module id also selects rows without an entity; any other value filters on the
        // exact emid and eid pair, so (0, 0) and (-1, 5) both give emid=0 AND eid=0. A row counts
        // as closed only when date2 is strictly before today: a row that ended yesterday is
        // hidden, one ending today or open-ended is kept.
        String query =
        "SELECT * FROM " + tableName + " WHERE cid=? AND "
        + (entityModuleId >= 0 ? "emid=" + entityModuleId + " AND eid=" + entityId : "emid=0 AND eid=0")
        + (hiddenClosed ? " AND !( date2 IS NOT NULL AND date2<? ) " : " ")
        + "ORDER BY date1";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int i = 1;
            ps.setInt(i++, contractId);

            if (hiddenClosed) {
                // The date placeholder exists only when hiddenClosed is true, so binding it here
                // keeps the indices in step with the query text.
                ps.setDate(i++, TimeUtils.convertLocalDateToSqlDate(LocalDate.now()));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }

        return result;
    }

    /**
     * Список активных на указанную дату смен тарифов контракта.
     * @param contractId идентификатор контракта
     * @param onDate дата для которой отбираются активные смены
     * @return
     * @throws SQLException
     */
    public List<ContractTariff> list(int contractId, LocalDate onDate) throws SQLException {
        // Same entity rule as the hiddenClosed variant: 0 and 0 select rows not bound to an
        // entity.
        return list(contractId, onDate, 0, 0);
    }

    /**
     * Список активных на указанную дату смен тарифов контракта для указанной сущности.
     * @param contractId
     * @param onDate
     * @param entityModuleId
     * @param entityId
     * @return
     * @throws SQLException
     */
    public List<ContractTariff> list(int contractId, LocalDate onDate, int entityModuleId,
            int entityId) throws SQLException {
        List<ContractTariff> result = new ArrayList<>();
        // Both bounds are inclusive and a NULL bound is open, so a row whose date2 equals onDate
        // is still selected. The date is bound three times; when it is SQL NULL the first test
        // passes and every row for the contract and entity is returned.
        String query =
        "SELECT * FROM " + tableName + " WHERE cid=? AND "
        + (entityModuleId >= 0 ? "emid=" + entityModuleId + " AND eid=" + entityId : "emid=0 AND eid=0")
        + " AND ( ? IS NULL OR "
        + "(( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2>=? )) )"
        + " ORDER BY date1";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int i = 1;

            Date sqlDate = TimeUtils.convertLocalDateToSqlDate(onDate);

            ps.setInt(i++, contractId);
            ps.setDate(i++, sqlDate);
            ps.setDate(i++, sqlDate);
            ps.setDate(i++, sqlDate);

            try (ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }

        return result;
    }

    /**
     * Первая смена тарифа контракта, активная на указанную дату.
     * @param contractId
     * @param date
     * @return смена тарифа или null, если такой нет
     * @throws SQLException
     */
    public ContractTariff getFirst(int contractId, LocalDate date) throws SQLException {
        // Filters in memory over rows without an entity, already ordered by date1, so the active
        // row with the earliest start wins. Bounds are inclusive as in the SQL variant: with rows
        // starting on day 1 and day 5, both open and asked for day 10, the day 1 row is returned.
        return list(contractId, false).stream()
            .filter(a -> a.getPeriod() != null)
            .filter(a -> a.getPeriod().getDateFrom() == null || !a.getPeriod().getLocalDateFrom().isAfter(date))
            .filter(a -> a.getPeriod().getDateTo() == null || !a.getPeriod().getLocalDateTo().isBefore(date))
            .findFirst()
            .orElse(null);
    }

    @Override
    public int delete(int id) throws SQLException {
        // Variable values reference the row, so they are removed first; then the base class
        // deletes the row and its result is returned.
        String query = "DELETE FROM contract_tariff_vars WHERE contract_tariff_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }

        return super.delete(id);
    }

    /**
     * Reports whether the contract already has a row for the same plan overlapping date1..date2,
     * on any entity. Two periods overlap when the existing date1 is not after the new date2 and
     * the new date1 is not after the existing date2, a null end counting as open; that is why
     * date2 is bound to the date1 test and date1 to the date2 test. Existing days 1 to 10 and new
     * days 10 to 20 overlap; new days 11 to 20 do not.
     */
    public boolean checkDoubleTariffForContract(int contractId, int tpid, LocalDate date1,
        LocalDate date2) throws SQLException {
        String query = "SELECT * FROM " + tableName +
            " WHERE " +
            "cid=? AND tpid=? AND (date1 IS NULL OR ? IS NULL OR date1<=?) AND (date2 IS NULL OR ? IS NULL OR ?<=date2)";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int i = 1;
            ps.setInt(i++, contractId);
            ps.setInt(i++, tpid);
            ps.setDate(i++, TimeUtils.convertLocalDateToSqlDate(date2));
            ps.setDate(i++, TimeUtils.convertLocalDateToSqlDate(date2));
            ps.setDate(i++, TimeUtils.convertLocalDateToSqlDate(date1));
            ps.setDate(i++, TimeUtils.convertLocalDateToSqlDate(date1));

            try (ResultSet rs = ps.executeQuery()) {
                // True as soon as one matching row exists; the rows themselves are not read.
                return rs.next();
            }
        }
    }

    public List<ContractTariffVar> getContractTariffVars(int contractTariffId) throws SQLException {
        ContractTariff contractTariff = get(contractTariffId);
        List<ContractTariffVar> list = new ArrayList<>();

        // With no such contract tariff the query has neither join nor filter, so it returns every
        // tariff_vars row and values are left unset.
        boolean addContractTariffVar = contractTariff != null;

        // IN (?, 0) adds variables stored with tariff_id 0 to those of the row's plan. The LEFT
        // JOIN keeps variables without an override, whose value is then null.
        String query = "SELECT * FROM tariff_vars AS tv"
            + (addContractTariffVar ?
                " LEFT JOIN  contract_tariff_vars AS ctv ON ctv.tariff_var_id=tv.id AND ctv.contract_tariff_id=?"
                + " WHERE tv.tariff_id IN ( ?, 0 )"
                : "");

        try (PreparedStatement psSelect = con.prepareStatement(query)) {
            if (addContractTariffVar) {
                psSelect.setInt(1, contractTariffId);
                psSelect.setInt(2, contractTariff.getTariffPlanId());
            }

            try (ResultSet rs = psSelect.executeQuery()) {
                while (rs.next()) {
                    int topId = rs.getInt("top_id");
                    String defaultValue = rs.getString("default_value");
                    String parentDefaultvalue = rs.getString("parent_default_value");

                    // A variable with a positive top_id and an empty own default takes
                    // parent_default_value; otherwise its own default_value is kept.
                    TariffVar tariffVar =
                        new TariffVar()
                            .setId(rs.getInt("id"))
                            .setTariffPlanId(rs.getInt("tariff_id"))
                            .setType(TariffVarType.getTariffVarTypeByCode(rs.getString("type")))
                            .setModuleId(rs.getInt("module_id"))
                            .setTitle(rs.getString("title"))
                            .setDefaultValue(topId > 0 && defaultValue.isEmpty() ? parentDefaultvalue: defaultValue);

                    ContractTariffVar contractTariffVar =
                        new ContractTariffVar()
                            .setTariffVar(tariffVar)
                            .setContractTariffId(contractTariffId);

                    // The value column exists only when the join is part of the query.
                    if (addContractTariffVar) {
                        contractTariffVar.setValue(rs.getString("value"));
                    }

                    list.add(contractTariffVar);
                }
            }
        }

        return list;
    }

    /**
     * Looks up one variable by id with its override value, which is null when none is stored.
     * Unlike getContractTariffVars it takes default_value as is, with no parent fallback and no
     * plan filter. Returns null when the contract tariff or the variable is absent.
     */
    public ContractTariffVar getContractTariffVar(int contractTariffId, int tariffVarId) throws SQLException {
        ContractTariffVar contractTariffVar = null;

        ContractTariff contractTariff = get(contractTariffId);
        if (contractTariff != null) {
            String query = "SELECT * FROM tariff_vars AS tv"
                + " LEFT JOIN  contract_tariff_vars AS ctv ON ctv.tariff_var_id=tv.id AND ctv.contract_tariff_id=?"
                + " WHERE tv.id=?";

            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, contractTariffId);
                ps.setInt(2, tariffVarId);

                try (ResultSet rs = ps.executeQuery()) {
                    // If several rows come back, the result holds the last one read.
                    while (rs.next()) {
                        TariffVar tariffVar =
                            new TariffVar()
                                .setId(rs.getInt("id"))
                                .setTariffPlanId(rs.getInt("tariff_id"))
                                .setType(TariffVarType.getTariffVarTypeByCode(rs.getString("type")))
                                .setModuleId(rs.getInt("module_id"))
                                .setTitle(rs.getString("title"))
                                .setDefaultValue(rs.getString("default_value"));

                        contractTariffVar =
                            new ContractTariffVar()
                                .setTariffVar(tariffVar)
                                .setContractTariffId(contractTariffId)
                                .setValue(rs.getString("value"));
                    }
                }
            }
        }

        return contractTariffVar;
    }

    /**
     * Обновляет или добавляет параметр тарифных плановых настроек контракта.
     * @param contractTariffVar параметр смены тарифного плана
     * @throws SQLException
     */
    public void updateContractTariffVar(ContractTariffVar contractTariffVar) throws SQLException {
        Objects.requireNonNull(contractTariffVar);

        String queryUpdate = "UPDATE contract_tariff_vars SET value=?"
            + " WHERE tariff_var_id=? AND contract_tariff_id=?";

        String queryInsert = "INSERT INTO contract_tariff_vars"
            + " SET tariff_var_id=?, contract_tariff_id=?, value=?";

        // Both statements are prepared up front, although the insert runs only when the update
        // matched nothing.
        try (PreparedStatement psUpdate = con.prepareStatement(queryUpdate);
            PreparedStatement psInsert = con.prepareStatement(queryInsert)) {

            psUpdate.setString(1, contractTariffVar.getValue());
            psUpdate.setInt(2, contractTariffVar.getTariffVar().getId());
            psUpdate.setInt(3, contractTariffVar.getContractTariffId());

            // Update first; when no row was affected, the value is inserted instead, so a first
            // save creates the override.
            if (psUpdate.executeUpdate() == 0) {
                psInsert.setInt(1, contractTariffVar.getTariffVar().getId());
                psInsert.setInt(2, contractTariffVar.getContractTariffId());
                psInsert.setString(3, contractTariffVar.getValue());

                psInsert.executeUpdate();
            }
        }
    }

    /**
     * Removes the override; later reads through either getter then report a null value for this
     * variable.
     */
    public void deleteContractTariffVar(ContractTariffVar contractTariffVar) throws SQLException {
        Objects.requireNonNull(contractTariffVar);
        String query = "DELETE FROM contract_tariff_vars WHERE tariff_var_id=? AND contract_tariff_id=?";
        try (PreparedStatement psDelete = con.prepareStatement(query)) {
            psDelete.setInt(1, contractTariffVar.getTariffVar().getId());
            psDelete.setInt(2, contractTariffVar.getContractTariffId());

            psDelete.executeUpdate();
        }
    }

    /**
     * Clears every tariff row of the contract. Variable values are removed first through a join on
     * the contract id, because once the contract_tariff rows are gone the join would find nothing
     * and the values would remain.
     */
    public void deleteContractTariffs(int contractId) throws SQLException {
        String query = "DELETE tv FROM contract_tariff_vars tv"
            + " JOIN " + tableName + " ct ON ct.id=tv.contract_tariff_id WHERE ct.cid=?";
        try (PreparedStatement psDelete = con.prepareStatement(query)) {
            psDelete.setInt(1, contractId);
            psDelete.executeUpdate();
        }

        query = "DELETE FROM " + tableName + " WHERE cid=?";
        try (PreparedStatement psDelete = con.prepareStatement(query)) {
            psDelete.setInt(1, contractId);
            psDelete.executeUpdate();
        }
    }
}
