/*
 * Reads and writes one module's autopayment permission rows over a JDBC connection that the caller
 * supplies. isEnabled and setEnabled both go through getEnabled, which returns null when no row
 * exists. So a missing row counts as not permitted, yet it is still written when set to false.
 * setEnabled writes with an upsert: the first call inserts the row and later calls update it. SQL
 * errors are wrapped in BGException, except in cleanForContract, which passes SQLException on to
 * its caller.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Разрешение автоплатежа модуля для договора (таблица contract_autopayment, строка на договор и
 * модуль).
 */
public class ContractAutopaymentManager implements AutoCloseable {

    private final Connection con;
    /**
     * Module whose rows every query here filters on through the mid column.
     */
    private final int moduleId;

    public ContractAutopaymentManager(Connection con, int moduleId) {
        this.con = con;
        this.moduleId = moduleId;
    }

    /**
     * Разрешён ли автоплатеж модуля договору; без строки - не разрешён.
     */
    public boolean isEnabled(int contractId) throws BGException {
        return Boolean.TRUE.equals(getEnabled(contractId));
    }

    /**
     * Returns one of three values: null when the contract has no row for this module, otherwise
     * the stored flag.
     */
    private Boolean getEnabled(int contractId) throws BGException {
        try (PreparedStatement ps = con.prepareStatement("SELECT enabled FROM contract_autopayment WHERE cid=? AND mid=?")) {
            ps.setInt(1, contractId);
            ps.setInt(2, moduleId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBoolean(1) : null;
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Разрешает или запрещает автоплатеж модуля для договора.
     *
     * @param userId кто изменил
     * @return true, если разрешение изменилось
     * @throws BGException
     */
    public boolean setEnabled(int contractId, boolean enabled, int userId) throws BGException {
        Boolean current = getEnabled(contractId);
        // The write is skipped only when a row exists with the same value. With no row, even
        // enabled=false is written; for example, a first call setEnabled(7, false, 1) inserts a
        // row and returns true.
        if (current != null && current == enabled) {
            return false;
        }

        // If the insert hits an existing unique key, MySQL's ON DUPLICATE KEY UPDATE overwrites
        // enabled and uid in that row instead of adding a second one.
        String query = "INSERT INTO contract_autopayment SET cid=?, mid=?, enabled=?, uid=?"
                + " ON DUPLICATE KEY UPDATE enabled=?, uid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // Parameters 5 and 6 repeat enabled and userId for the UPDATE branch; the running
            // index keeps all six bindings in statement order.
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, moduleId);
            ps.setBoolean(index++, enabled);
            ps.setInt(index++, userId);
            ps.setBoolean(index++, enabled);
            ps.setInt(index++, userId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return true;
    }

    /**
     * Разрешения автоплатежа модуля: для договора contractId или, если он не больше 0, для всех
     * договоров, в порядке кодов договоров; в страницу результата записывается их число.
     */
    public void searchContractAutopayment(SearchResult<ContractAutopayment> searchResult, int contractId) throws BGException {
        try {
            // The cid filter and its second parameter are added only for contractId > 0, so 0 or a
            // negative id lists every contract of the module. SQL_CALC_FOUND_ROWS keeps the total
            // count available despite the page's LIMIT.
            try (PreparedStatement ps = con.prepareStatement("SELECT SQL_CALC_FOUND_ROWS cid, enabled, uid FROM contract_autopayment WHERE mid=?"
                    + (contractId > 0 ? " AND cid=?" : "") + " ORDER BY cid" + Page.toSqlLimit(searchResult.getPage()))) {
                ps.setInt(1, moduleId);
                if (contractId > 0) {
                    ps.setInt(2, contractId);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        searchResult.getList().add(new ContractAutopayment()
                                .setContractId(rs.getInt("cid"))
                                .setModuleId(moduleId)
                                .setEnabled(rs.getBoolean("enabled"))
                                .setUserId(rs.getInt("uid")));
                    }
                }
            }
            // The total is read on the same connection right after the select, so it counts all
            // matching rows, not just one page. For example, 25 rows with a 10-row page give 10
            // list entries and a record count of 25.
            Page.setRecordCount(searchResult.getPage(), ServerUtils.foundRows(con));
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Удаляет разрешение автоплатежа модуля для договора.
     */
    public void cleanForContract(int contractId) throws SQLException {
        // Removes only this module's row; when the contract has no row, nothing changes and no
        // error is raised.
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM contract_autopayment WHERE cid=? AND mid=?")) {
            ps.setInt(1, contractId);
            ps.setInt(2, moduleId);
            ps.executeUpdate();
        }
    }

    /**
     * Соединение принадлежит вызывающему и здесь не закрывается.
     */
    @Override
    public void close() {
    }
}
