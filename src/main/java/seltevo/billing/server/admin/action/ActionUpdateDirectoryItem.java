/*
 * Creates, renames or moves directory entries chosen by the mode parameter. For the tree modes 0
 * and 1, a row can be inserted under a parent, updated in title, flag and type, or have a set of
 * rows moved under a folder through move. Mode 4 renames a contract parameter group through its
 * DAO. Other modes insert or rename a title-only row, and mode 8 also sets the group id. The id
 * "new" means insert, and any other id must parse to a non-negative number.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.common.Utils;

public class ActionUpdateDirectoryItem extends ActionDirectoryBase {
    @Override
    public void doAction()
            throws Exception {
        String id = getParameter("id");
        String title = getParameter("title");
        // The edit parameter is stored in the flag column.
        int edit = getIntParameter("edit", 0);

        if ((id == null) || (title == null)) {
            throw new BGIllegalArgumentException();
        }

        int mode = getIntParameter("mode", -1);

        String table = getTable(mode);
        if (table == null) {
            throw new BGMessageException("Table not found, mode=" + mode);
        }
        if ((mode == 0) || (mode == 1)) {
            if ("move".equals(getParameter("update"))) {
                // Here id is the target folder and the ids parameter lists the rows to move.
                move(getParameter("ids"), Utils.parseInt(id, -1), table);
            } else {
                int type = getIntParameter("type", 0);
                if ("new".equals(id)) {
                    int up = getIntParameter("uid", -1);
                    // A missing or negative parent id ends the request without inserting anything
                    // and without an error.
                    if (up < 0) {
                        return;
                    }

                    // This uses the MySQL-style INSERT ... SET form.
                    String query = "INSERT " + table + " SET title=?, flag=?, type=?, up=?";

                    PreparedStatement ps = this.con.prepareStatement(query);
                    ps.setString(1, title);
                    ps.setInt(2, edit);
                    ps.setInt(3, type);
                    ps.setInt(4, up);

                    ps.executeUpdate();
                    ps.close();
                } else {
                    int ID = Utils.parseInt(id, -1);
                    // An id that does not parse, or is negative, is silently ignored.
                    if (ID < 0) {
                        return;
                    }

                    String query = "UPDATE " + table + " SET title=?, flag=?, type=? WHERE id=?";
                    PreparedStatement ps = this.con.prepareStatement(query);
                    ps.setString(1, title);
                    ps.setInt(2, edit);
                    ps.setInt(3, type);
                    ps.setInt(4, ID);
                    ps.executeUpdate();
                    ps.close();
                }
            }
        } else if (mode == 4) {
            ContractParameterGroupName contractParameterGroupName = new ContractParameterGroupName().setId(Utils.parseInt(id)).setTitle(title);
            new ContractParameterGroupNameDao(this.con).update(contractParameterGroupName);
        } else {
            if ("new".equals(id)) {
                String query = "INSERT " + table + " SET title =?";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    ps.setString(1, title);
                    ps.executeUpdate();
                }
            } else {
                int ID = Utils.parseInt(id, -1);
                if (ID < 0) {
                    return;
                }

                if (mode == 8) {
                    // A missing gid parameter stores 0.
                    int gid = getIntParameter("gid", 0);

                    String query = "UPDATE " + table + " SET title=?, gid=? WHERE id=?";
                    PreparedStatement ps = this.con.prepareStatement(query);
                    ps.setString(1, title);
                    ps.setInt(2, gid);
                    ps.setInt(3, ID);
                    ps.executeUpdate();
                    ps.close();
                } else {
                    String query = "UPDATE " + table + " SET title=? WHERE id=?";
                    PreparedStatement ps = this.con.prepareStatement(query);
                    ps.setString(1, title);
                    ps.setInt(2, ID);
                    ps.executeUpdate();
                    ps.close();
                }
            }
        }
    }

    /**
     * Moves every row listed in ids under the folder id. A target that exists but is not of type 1
     * ends the call with nothing moved. A target that does not exist makes id 0, so the rows move
     * to the top level.
     */
    public void move(String ids, int id, String table) {
        List<Integer> idList = Utils.toIntegerList(ids);

        try {
            PreparedStatement ps = this.con.prepareStatement("SELECT up, type FROM " + table + " WHERE id=?");
            ps.setInt(1, id);
            HashSet<Integer> parentIds = new HashSet<>();
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                if (rs.getInt(2) != 1) {
                    rs.close();
                    ps.close();
                    return;
                }

                // collect all ancestors of the target node so that no node is moved into its own subtree
                for (int parentId = rs.getInt(1); ; parentId = rs.getInt(1)) {
                    parentIds.add(parentId);
                    ps.setInt(1, parentId);
                    rs = ps.executeQuery();
                    if (!rs.next()) {
                        break;
                    }

                }

                rs.close();
            } else {
                // With no target row, parentIds stays empty, so every listed row except row 0 can
                // be moved to the top level.
                id = 0;
            }
            rs.close();
            ps.close();

            ps = this.con.prepareStatement(
                    "UPDATE " + table + " SET up=? WHERE id!=? AND id=?");
            ps.setInt(1, id);
            ps.setInt(2, id);
            for (Integer i : idList) {
                // For example, if target 7 has parent 3 and 3 has parent 0, then moving "3,9"
                // skips 3 and puts 9 under 7.
                if (!parentIds.contains(i)) {
                    ps.setInt(3, i.intValue());
                    ps.executeUpdate();
                }
            }
            ps.close();
        } catch (SQLException e) {
            // SQL errors are printed and swallowed. Updates already run before the error stay
            // applied, and the caller is not told of the failure.
            e.printStackTrace();
        }
    }
}
