/*
 * Lists one directory table, chosen by the mode parameter, under a "directory" element. Modes 0, 1
 * and 10 are read as a tree through the recursive addChilds. Mode 9 lists only rows of type 0.
 * Mode 8, given a table parameter, lists rows under "data", adding their group when the setup
 * allows it. All other modes give a flat list without row 0.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionListDirectory
    extends ActionDirectoryBase
{
    /**
     * Set from the request before addChilds runs, because addChilds reads it to decide on the
     * payback filter at every level of recursion.
     */
    int mode;

    @Override
    public void doAction()
        throws Exception
    {
        Element directory = createElement(this.rootNode, "directory");
        this.mode = getIntParameter("mode", -1);

        String table = getTable(this.mode);
        if (table == null)
        {
            // A mode without a table produces an empty directory element and no query.
            return;
        }
        if ((this.mode == 0) || (this.mode == 1) || (this.mode == 10))
        {
            addChilds(0, directory, table);
        } else if (this.mode == 9)
        {
            String query = "SELECT id, title FROM " + table + " WHERE type=0 ORDER BY title";

            PreparedStatement ps = this.con.prepareStatement(query);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                {
                    Element item = createElement(directory, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                }
            }
            ps.close();
        } else if ((this.mode == 8) && (getParameter("table") != null))
        {
            Element data = createElement(directory, "data");

            // The group join is used only when setup has a non-blank "ufanet" value and the
            // register_group table exists; otherwise just id and title are listed.
            if ((Utils.notBlankString(setup.get("ufanet", null))) && (ServerUtils.tableExists(con, "register_group")))
            {
                String query = "SELECT quarter.id, quarter.title, quarter.gid, gr.title as group_title " +
                        "FROM " + table + " as quarter " +
                        "LEFT JOIN register_group as gr ON quarter.gid=gr.id " +
                        "WHERE quarter.id!=0 ORDER BY title";

                PreparedStatement ps = this.con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();

                while (rs.next())
                {
                    Element item = createElement(data, "row");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));

                    // getInt turns a NULL gid from the left join into 0, so quarters without a
                    // group get gid "0".
                    item.setAttribute("gid", String.valueOf(rs.getInt(3)));
                    item.setAttribute("group_title", rs.getString(4));
                }

                rs.close();
                ps.close();
            } else
            {
                String query = "SELECT id, title FROM " + table + " ORDER BY title";

                PreparedStatement ps = this.con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    Element item = createElement(data, "row");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                }
                rs.close();
                ps.close();
            }
        } else
        {
           	// Row 0 is left out of the flat list.
           	String query = "SELECT id, title FROM " + table + " WHERE id!=0 ORDER BY title";
           	PreparedStatement ps = this.con.prepareStatement(query);
           	ResultSet rs = ps.executeQuery();
           	while (rs.next())
           	{
           		Element item = createElement(directory, "item");
           		item.setAttribute("id", rs.getString(1));
           		item.setAttribute("title", rs.getString(2));

           	}
           	rs.close();
           	ps.close();
        }
    }

    /**
     * Writes the rows whose up column equals up under mainNode, depth first. Each row with a
     * non-zero type is treated as a folder and gets its children nested inside its own item. For
     * example, if root row 5 has type 1, the rows with up=5 appear inside item 5.
     */
    void addChilds(int up, Element mainNode, String table)
           	throws SQLException
    {
        // In mode 0 only rows with payback=0 are listed, at every level of the tree.
        String query = "SELECT id, title, flag, type FROM " + table + " WHERE up=? " +
 				(this.mode == 0 ? "AND payback=0" : "") +
 				" ORDER BY title";

        PreparedStatement ps = this.con.prepareStatement(query);
        ps.setInt(1, up);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
	        Element item = createElement(mainNode, "item");
	        item.setAttribute("id", rs.getString(1));
	        item.setAttribute("title", rs.getString(2));
	        item.setAttribute("edit", rs.getString(3));
	        item.setAttribute("type", rs.getString(4));
	        if (rs.getInt(4) != 0)
	        {
		        // Each level opens its own statement while the parent's result set is still being
		        // read.
		        addChilds(rs.getInt(1), item, table);
	        }
        }
        rs.close();
        ps.close();
    }
}
