/*
 * Loads and saves rows of global_script_link, each a titled reference to a class name, as
 * GlobalScriptLink beans through the id-based base DAO.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;

public class GlobalScriptLinkDao extends AbstractIdDao<GlobalScriptLink> {

    public GlobalScriptLinkDao(Connection con) {
        super(con, "global_script_link");
    }

    @Override
    protected GlobalScriptLink getFromRS(ResultSet rs) throws SQLException {
        return new GlobalScriptLink().setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setClassName(rs.getString("class_name"));
    }

    @Override
    protected void updateImpl(GlobalScriptLink globalScriptLink) throws SQLException {
        // The placeholder order, title then class_name, must match the two setString calls; index
        // reaches 3 before it is handed to executeUpdate.
        String querySet = "" +
                "title=?, " +
                "class_name=?";

        try (PreparedStatement ps = prepareStatement(globalScriptLink, querySet)) {
            int index = 1;
            ps.setString(index++, globalScriptLink.getTitle());
            ps.setString(index++, globalScriptLink.getClassName());

            executeUpdate(globalScriptLink, index, ps);
        }
    }

    /**
     * Lists the links with no filter condition, ordered by title.
     */
    public List<GlobalScriptLink> getList() throws SQLException {
        return list("", "title");
    }
}
