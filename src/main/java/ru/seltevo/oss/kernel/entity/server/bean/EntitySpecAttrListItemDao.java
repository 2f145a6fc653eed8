/*
 * Manages the list values of one attribute spec. The attribute spec id given to the constructor
 * limits every lookup, listing and write to that spec.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;

public class EntitySpecAttrListItemDao extends AbstractDirectoryIdDao<EntitySpecAttrListItem> {

    private final int entitySpecAttrId;

    public EntitySpecAttrListItemDao(Connection con, int entitySpecAttrId) {
        super(con, "entity_spec_attr_list", 0);
        this.entitySpecAttrId = entitySpecAttrId;
    }

    @Override
    protected EntitySpecAttrListItem getFromRS(ResultSet rs) throws SQLException {
        return new EntitySpecAttrListItem(rs.getInt("id"), rs.getInt("entitySpecAttrId"), rs.getString("title"));
    }

    @Override
    protected void updateImpl(EntitySpecAttrListItem entitySpecAttrListItem) throws SQLException {
        Objects.requireNonNull(entitySpecAttrListItem);

        // An update matches both the fixed entitySpecAttrId and the item id, so an item that
        // belongs to another attribute is left untouched. An insert takes the attribute id from
        // this DAO, not from the item. Placeholder 2 holds that id in both forms.
        boolean update = entitySpecAttrListItem.getId() > 0;
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?" +
                (update ? " WHERE entitySpecAttrId=? AND id=?" : ", entitySpecAttrId=?");

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, entitySpecAttrListItem.getTitle());
            ps.setInt(index++, entitySpecAttrId);
            if (update) {
                ps.setInt(index++, entitySpecAttrListItem.getId());
            }
            ps.executeUpdate();
            if (!update) {
                // The generated key becomes the new item's id.
                entitySpecAttrListItem.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    @Override
    public EntitySpecAttrListItem getDirectoryItem(String title) throws Exception {
        // Titles are matched only within this DAO's attribute.
        return get("entitySpecAttrId=? AND title=?", entitySpecAttrId, title);
    }

    public List<EntitySpecAttrListItem> directoryItems() throws Exception {
        return list("entitySpecAttrId=?", null, entitySpecAttrId);
    }
}
