/*
 * Reads and writes the web_menu table, through AbstractIdDao, and the contract_web_menu link table
 * that assigns a menu to each contract. A menu row's id, default flag and title are mapped by
 * getFromRS; its data column is read and written only by getData and updateData, so list() never
 * loads it. Saves go through the base update into updateImpl, which inserts or updates and then
 * clears the default flag on other rows. deleteData refuses to remove a menu while any contract
 * links to it.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;

public class WebMenuDao
    extends AbstractIdDao<WebMenuItem>
{
    public static final String TABLE_CONTRACT_WEB_MENU = "contract_web_menu";

    public WebMenuDao(Connection con)
    {
        super(con, "web_menu");
    }

    /**
     * Returns -1 when the contract has no link row; if several rows exist, the last one read wins.
     */
    public int getWebMenuIdForContract(int contractId)
        throws SQLException
    {
        int id = -1;

        String query = "SELECT web_menu_id FROM "+ TABLE_CONTRACT_WEB_MENU +" WHERE contract_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                while( rs.next() )
                {
                    id = rs.getInt(1);
                }
            }
        }

        return id;
    }

    public void setWebMenuIdForContract(int webMenuItemId, int contractId)
        throws SQLException
    {
        // The delete runs before the insert, so this method never leaves the contract with two
        // links. INSERT ... SET is MySQL syntax.
        String queryDelete = "DELETE FROM "+ TABLE_CONTRACT_WEB_MENU +" WHERE contract_id=?";
        String queryInsert = "INSERT INTO "+ TABLE_CONTRACT_WEB_MENU +" SET web_menu_id=?, contract_id=?";
        try (PreparedStatement psDelete = con.prepareStatement(queryDelete);
                PreparedStatement psInsert = con.prepareStatement(queryInsert)) {
            psDelete.setInt(1, contractId);
            psDelete.executeUpdate();

            psInsert.setInt(1, webMenuItemId);
            psInsert.setInt(2, contractId);
            psInsert.executeUpdate();
        }
    }

    public String getData(int webMenuItemId)
        throws SQLException
    {
        // Stays null when no row has this id or its data column is NULL.
        String data = null;

        String query = "SELECT data FROM "+ tableName +" WHERE id=?";
        try (PreparedStatement psSelect = con.prepareStatement(query)) {
            psSelect.setInt(1, webMenuItemId);
            try (ResultSet rs = psSelect.executeQuery()) {
                while( rs.next() )
                {
                    data = rs.getString(1);
                }
            }
        }

        return data;
    }

    public void deleteData(int webMenuItemId)
        throws BGMessageException, SQLException
    {
        int count = 0;
        String query = "SELECT count(*) FROM "+ TABLE_CONTRACT_WEB_MENU +" WHERE web_menu_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, webMenuItemId);
            try (ResultSet rs = ps.executeQuery()) {
                while( rs.next() )
                {
                    count = rs.getInt(1);
                }
            }
        }

        // Example: a menu linked to 3 contracts fails with a message naming 3 contracts, and
        // nothing is deleted.
        if( count > 0 )
        {
            throw new BGMessageException("Удаление запрещено. Web-меню (id="+ webMenuItemId +
                    ") используется в договорах ["+ count +" дог.]");
        }

        query = "DELETE FROM "+ tableName +" WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, webMenuItemId);
            ps.executeUpdate();
        }
    }

    public List<WebMenuItem> list()
        throws SQLException
    {
        List<WebMenuItem> list = new ArrayList<WebMenuItem>();

        // Rows come back ordered by title, without the data column.
        String query = "SELECT * FROM "+ tableName +" ORDER BY title";
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(query)) {
            while( rs.next() )
            {
                list.add( getFromRS(rs) );
            }
        }

        return list;
    }

    public Map<Integer, Integer> getContractCount()
        throws SQLException
    {
        // Only menus linked to at least one contract appear as keys; a missing key means zero
        // contracts.
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();

        String query = "SELECT web_menu_id, count(*) FROM "+ TABLE_CONTRACT_WEB_MENU +" GROUP BY web_menu_id";
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(query)) {
            while( rs.next() )
            {
                map.put(rs.getInt(1), rs.getInt(2));
            }
        }

        return map;
    }

    public WebMenuItem updateInfo(WebMenuItem webMenuItem)
        throws SQLException
    {
        // Returns the same object that was passed in, after the base update has run.
        super.update(webMenuItem);
        return webMenuItem;
    }

    public void updateData(int webMenuItemId, String data)
        throws Exception
    {
        String query = "UPDATE "+ tableName +" SET data=? WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, data);
            ps.setInt(2, webMenuItemId);
            ps.executeUpdate();
        }
    }

    @Override
    protected WebMenuItem getFromRS(ResultSet rs)
        throws SQLException
    {
        return new WebMenuItem()
            .setId(rs.getInt("id"))
            .setDefault(rs.getBoolean("default"))
            .setTitle(rs.getString("title"));
    }

    @Override
    protected void updateImpl(WebMenuItem webMenuItem)
        throws SQLException
    {
        Objects.requireNonNull(webMenuItem);

        // An id of 0 or less means a new row, so the base helpers build an INSERT; otherwise an
        // UPDATE limited to this id. Backticks quote default, a reserved word in MySQL.
        boolean update = webMenuItem.getId() > 0;

        String query = sqlCommandAndTable(update)+ " SET `default`=?, `title`=?" + sqlWhereId(update);

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setBoolean(index++, webMenuItem.isDefault());
            ps.setString(index++, webMenuItem.getTitle());
            executeUpdate(webMenuItem, index, ps);
        }

        // After a default item is saved, every other row is reset, so this item is left as the
        // only default.
        if( webMenuItem.isDefault() )
        {
            query = "UPDATE "+ tableName +" SET `default`=false WHERE id<>?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, webMenuItem.getId());
                ps.executeUpdate();
            }
        }
    }
}
