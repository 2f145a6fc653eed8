/*
 * Directory DAO for attribute specs stored as id, title, type and comment. It also manages
 * entity_spec_attr_link, which assigns attributes to an entity spec in a fixed order. Generic
 * listing and lookup come from AbstractDirectoryIdDao. This class adds grouping by type, an
 * ordered lookup per entity spec and replacement of a spec's links.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

public class EntitySpecAttrDao extends AbstractDirectoryIdDao<EntitySpecAttr> {
    public EntitySpecAttrDao(Connection con) {
        super(con, "entity_spec_attr", 0);
    }

    @Override
    protected EntitySpecAttr getFromRS(ResultSet rs) throws SQLException {
        return new EntitySpecAttr()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setType(rs.getInt("type"))
                .setComment(rs.getString("comment"))
                ;
    }

    @Override
    protected void updateImpl(EntitySpecAttr entitySpecAttr) throws BGException, SQLException {
        // A blank title is rejected before any SQL runs.
        if (Utils.isBlankString(entitySpecAttr.getTitle())) {
            throw new BGIllegalArgumentException();
        }

        // Ids above zero are updated in place; anything else is inserted. The third placeholder is
        // the id for an update and the type for an insert. Type is therefore written only on
        // creation and is never changed by this method.
        boolean update = entitySpecAttr.getId() > 0;
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?, comment=?" +
                (update ? " WHERE id=?" : ", type=?");

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, entitySpecAttr.getTitle());
            ps.setString(index++, entitySpecAttr.getComment());
            ps.setInt(index++, update ? entitySpecAttr.getId() : entitySpecAttr.getType());
            ps.executeUpdate();
            // The new row's generated key is copied back into the passed object.
            if (!update) {
                entitySpecAttr.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    public List<EntitySpecAttr> directoryItems() throws Exception {
        return super.list(null, null);
    }

    /**
     * Groups all attribute specs by type. Each list keeps the order of directoryItems, and a type
     * with no specs has no key.
     */
    public Map<Integer, List<EntitySpecAttr>> map() throws Exception {
        Map<Integer, List<EntitySpecAttr>> result = new HashMap<>();
        for (EntitySpecAttr sa : directoryItems()) {
            var list = result.get(sa.getType());
            if (list == null) {
                result.put(sa.getType(), list = new ArrayList<>());
            }
            list.add(sa);
        }
        return result;
    }

    public List<EntitySpecAttr> listByType(int type) throws BGException {
        return super.list("type=?", null, type);
    }

    /**
     * Returns the attributes linked to the entity spec id, ordered by link position. If
     * processException returns instead of throwing, an empty list is returned.
     */
    public List<EntitySpecAttr> listByEntitySpec(int id) throws BGException {
        String query = "SELECT attr.* FROM entity_spec_attr_link as link " +
                " LEFT JOIN " + tableName + " as attr ON link.entitySpecAttrId=attr.id" +
                " WHERE link.entitySpecId=?" +
                " ORDER BY link.pos";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return getListFromRS(rs);
            }
        } catch (SQLException e) {
            processException(e);
            return Collections.emptyList();
        }

    }

    /**
     * Replaces all links of the spec. Existing links are deleted, then the attribute list is
     * inserted in one batch with positions 0, 1, 2 in list order, so attributes [7, 3] become
     * (spec, 7, 0) and (spec, 3, 1). A null list leaves the spec with no links.
     */
    void update(EntitySpec entitySpec) throws SQLException {
        String query = "DELETE FROM entity_spec_attr_link WHERE entitySpecId=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, entitySpec.getId());
            ps.executeUpdate();
        }

        query = "INSERT INTO entity_spec_attr_link SET entitySpecId=?, entitySpecAttrId=?, pos=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            if (entitySpec.getAttributeList() != null) {
                int pos = 0;
                for (AbstractSpecAttr attr : entitySpec.getAttributeList()) {
                    ps.setInt(1, entitySpec.getId());
                    ps.setInt(2, attr.getId());
                    ps.setInt(3, pos++);
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
    }

    /**
     * Looks up a spec by exact title through the base class get.
     */
    @Override
    public EntitySpecAttr getDirectoryItem(String title) throws Exception {
        return get("title=?", title);
    }
}
