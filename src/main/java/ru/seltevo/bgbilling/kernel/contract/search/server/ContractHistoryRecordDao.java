package ru.seltevo.bgbilling.kernel.contract.search.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.contract.search.common.ContractHistoryRecord;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * DAO for the history of contracts opened by users (contract_history): one row per user and
 * contract with the time it was last opened.
 */
public class ContractHistoryRecordDao {

    private final Connection con;

    public ContractHistoryRecordDao(Connection con) {
        this.con = con;
    }

    /**
     * Fills searchResult with one page of the contracts the user opened, the most recently opened
     * first.
     */
    public void searchContractHistoryRecord(SearchResult<ContractHistoryRecord> searchResult, int userId) throws SQLException {
        // Rows are appended to the list already held by searchResult; the list is not cleared
        // here.
        Page page = searchResult.getPage();
        // SQL_CALC_FOUND_ROWS lets foundRows report the total without the LIMIT, which becomes the
        // page record count.
        String query = "SELECT SQL_CALC_FOUND_ROWS cid, uid, last_open FROM contract_history WHERE uid=?"
            + " ORDER BY last_open DESC" + Page.toSqlLimit(page);
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    searchResult.getList().add(new ContractHistoryRecord()
                        .setContractId(rs.getInt("cid"))
                        .setUserId(rs.getInt("uid"))
                        .setLastOpen(rs.getTimestamp("last_open")));
                }
            }
        }

        // Must run on the same connection directly after the select, because another query would
        // reset the found rows count.
        Page.setRecordCount(page, ServerUtils.foundRows(con));
    }

    /**
     * Stores the time the user last opened the contract, adding the row on the first opening.
     */
    public void update(ContractHistoryRecord record) throws SQLException {
        // The update branch fires only when a unique key collides; then only last_open changes and
        // uid and cid stay as they were.
        String query = "INSERT INTO contract_history (uid, cid, last_open) VALUES (?, ?, ?)"
            + " ON DUPLICATE KEY UPDATE last_open=VALUES(last_open)";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, record.getUserId());
            ps.setInt(2, record.getContractId());
            ps.setTimestamp(3, TimeUtils.convertDateToTimestamp(record.getLastOpen()));
            ps.executeUpdate();
        }
    }
}
