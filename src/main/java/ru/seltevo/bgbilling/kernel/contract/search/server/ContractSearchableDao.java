/*
 * Reads and updates the table of contract search implementations. By default this is
 * "contract_search_implementation" with module 0 and no date. getList selects every row, and
 * getFromRS maps each row into a SearchImplementation. updateImpl fills the SET clause whose
 * statement the base AbstractIdDao prepares and executes.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;

public class ContractSearchableDao
        extends AbstractIdDao<SearchImplementation> {

    public ContractSearchableDao(Connection con) {
        this(con, "contract_search_implementation", 0, null);
    }

    public ContractSearchableDao(Connection con, String tableName,
                                 int moduleId, Date date) {
        super(con, tableName, moduleId, date);
    }

    public List<SearchImplementation> getList() throws SQLException{
        List<SearchImplementation> result = new ArrayList<>();
        // No WHERE or ORDER BY is used, so all rows come back in the database's order.
        String query = "SELECT "+" * "+" FROM "+tableName;
        try(Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query)) {
            while(rs.next())
                result.add(getFromRS(rs));
        }
        return result;
    }

    @Override
    protected SearchImplementation getFromRS(ResultSet rs) throws SQLException {
        return new SearchImplementation()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setPathToImplClass(rs.getString("implClass"))
                .setModuleTitle(rs.getString("moduleTitle"))
                .setModuleId(rs.getInt("moduleId"))
                .setEnable(rs.getInt("enable") == 1)
                ;
    }

    @Override
    protected void updateImpl(SearchImplementation searchImplementation) throws SQLException {
        // The column order here must match the order of the setter calls below, since parameters
        // are bound by position.
        String querySet = "title=?, implClass=?, moduleTitle=?, moduleId=?, enable=?";
        try (PreparedStatement ps = prepareStatement(searchImplementation, querySet)) {
            int index = 1;
            ps.setString(index++, searchImplementation.getTitle());
            ps.setString(index++, searchImplementation.getPathToImplClass());
            ps.setString(index++, searchImplementation.getModuleTitle());
            ps.setInt(index++, searchImplementation.getModuleId());
            ps.setInt(index++, searchImplementation.isEnable() ? 1 : 0);
            // After five increments index is 6, and it is passed on as the next free parameter
            // position.
            executeUpdate(searchImplementation, index, ps);
        }
    }
}
