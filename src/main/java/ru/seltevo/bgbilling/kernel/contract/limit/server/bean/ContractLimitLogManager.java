/*
 * Reads, appends and deletes rows of the log_contract_limit table, which record limit changes per
 * contract, and maps each row to a ContractLimitLog. searchContractLimitLog builds one FROM/WHERE
 * clause and runs it twice. The first run is a count that sizes the page. The second is a sorted,
 * paged select whose rows go into the caller's list. Rows are written with the database's current
 * time, and when they are read back the user name is resolved through UserMap.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class ContractLimitLogManager extends AbstractIdDao<ContractLimitLog> {

    /**
     * Maps sort keys a caller may send to column names for getSQLOrder. The constructor registers
     * only "date" as dt.
     */
    public Map<String, String> fields = new HashMap<>();

    public ContractLimitLogManager(Connection con) {
        super(con, "log_contract_limit");
        fields.put("date", "dt");
    }

    public void searchContractLimitLog(SearchResult<ContractLimitLog> searchResult, int contractId) throws SQLException {
        Objects.requireNonNull(searchResult);

        Page page = searchResult.getPage();
        // With no page, a single page of Integer.MAX_VALUE rows is used, so every matching row
        // comes back. The page is stored back so the caller can read the record count from it.
        if (page == null){
            page = new Page(1, Integer.MAX_VALUE);
            searchResult.setPage(page);
        }
        String [] sort = searchResult.getSort();
        Period period = searchResult.getPeriod();
        List<ContractLimitLog> list = searchResult.getList();

        StringBuilder query = new StringBuilder(" FROM ");
        query.append(tableName)
            .append(" WHERE true")
            .append(queryPeriod(period, "dt"));

        // A contractId of zero or less adds no contract filter, so the search covers the log of
        // every contract. The id goes into the SQL as a literal, so the only parameters are the
        // period placeholders.
        if (contractId > 0){
            query.append(" AND cid=").append(contractId);
        }

        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*)" + query.toString())){
            // Both statements share the same clause, so the period parameters are bound from index
            // 1 each time.
            psSetPeriod(ps, 1, period);
            try (ResultSet rs = ps.executeQuery()){
                while (rs.next()){
                    Page.setRecordCount(page, rs.getInt(1));
                }
            }
        }

        // Clamps a requested page that lies past the end. For example, index 5 with 3 pages
        // becomes page 3, which keeps the LIMIT inside the counted rows.
        if (page.getPageIndex() > page.getPageCount()){
            page.setPageIndex(page.getPageCount());
        }

        try (PreparedStatement ps = con.prepareStatement("SELECT *" + query.toString() + getSQLOrder(sort, fields) + Page.toSqlLimit(page))){
            psSetPeriod(ps, 1, period);
            try (ResultSet rs = ps.executeQuery()){
                while (rs.next()){
                    // Rows are appended to the list already held by searchResult; the list is not
                    // cleared first.
                    list.add(getFromRS(rs));
                }
            }
        }
    }

    public void addContractLimitLog(ContractLimitLog contractLimitLog) throws SQLException {
        // dt comes from the database's NOW(), so any date set on the bean is ignored. A null
        // comment is stored as an empty string.
        String query = "INSERT INTO " + tableName + " SET dt=NOW(), uid=?, nvalue=?, cid=?, comment=?, days=?";
        try (PreparedStatement ps = con.prepareStatement(query)){
            ps.setInt(1, contractLimitLog.getUserId());
            ps.setBigDecimal(2, contractLimitLog.getLimitValue());
            ps.setInt(3, contractLimitLog.getContractId());
            ps.setString(4, contractLimitLog.getComment() != null ? contractLimitLog.getComment() : "");
            ps.setInt(5, contractLimitLog.getDays());
            ps.executeUpdate();
        }
    }

    /**
     * Deletes every entry made by that user for that contract, not just one row.
     */
    public void deleteContractLimitLog(int contractId, int userId) throws SQLException {
        String query = "DELETE FROM " + tableName + " WHERE cid=? AND uid=?";
        try (PreparedStatement ps = con.prepareStatement(query)){
            ps.setInt(1, contractId);
            ps.setInt(2, userId);
            ps.executeUpdate();
        }
    }

    @Override
    protected void updateImpl(ContractLimitLog contractLimitLog) throws SQLException {

    }

    @Override
    protected ContractLimitLog getFromRS(ResultSet rs) throws SQLException {
        // If UserMap has no user for the id, the name falls back to "??? [#id]", e.g. "??? [#7]"
        // for id 7. days is read as a string and converted by Utils.parseInt.
        int userId = rs.getInt("uid");
        return new ContractLimitLog()
                .setContractId(rs.getInt("cid"))
                .setDate(rs.getTimestamp("dt"))
                .setUserId(userId)
                .setUserName(Optional
                        .ofNullable(UserMap.getUser(userId))
                        .map(user -> user.getName())
                        .orElse("??? [#" + userId + "]")
                )
                .setLimitValue(rs.getBigDecimal("nvalue"))
                .setComment(rs.getString("comment"))
                .setDays(Utils.parseInt(rs.getString("days")));
    }
}
