/*
 * Keeps a multi-list attribute as rows of entity id, attribute spec id and one item id, and
 * rebuilds the attribute from those rows on read. Writing goes through values, which cleans the
 * caller's ids. insert writes one row per distinct positive id, and updateImpl compares the same
 * cleaned set with what get reads back, calling replaceImpl only on a change. A null from get
 * means no rows are stored. Filtering is handed to the inherited itemFilterQuery.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;

/**
 * Multi-list attributes, one row per chosen item with the item id in val. The titles are read
 * from the list values table (id, pid, title) and joined with ", " in title order. An attribute
 * with no item removes its rows.
 */
class EntityAttrMultiListDao extends EntityAttrDefaultDao<EntityAttrMultiList> {
    /**
     * Table of list items. The join matches its id to the stored val and its pid to the row's
     * attribute spec column, so an id is looked up only in its own attribute's list.
     */
    private final String valuesTable;

    EntityAttrMultiListDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String valuesTable) {
        super(con, entityAttrDao, table);
        this.valuesTable = valuesTable;
    }

    @Override
    public EntityAttrMultiList get(int entityId, int attrSpecId) throws BGException {
        EntityAttrMultiList result = null;
        List<String> titles = new ArrayList<>();
        // The LEFT JOIN keeps ids that have no title row: they still go into the values but add
        // nothing to the title. Ordering by title also orders the ids, e.g. items 7 'TV' and 3
        // 'Internet' give values [3, 7] and title 'Internet, TV'.
        String query = "SELECT i.val, v.title FROM " + table + " AS i"
                + " LEFT JOIN " + valuesTable + " AS v ON v.id=i.val AND v.pid=i." + typeName()
                + " WHERE i." + idName() + "=? AND i." + typeName() + "=? ORDER BY v.title";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, entityId);
            ps.setInt(2, attrSpecId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Built on the first row only, so an attribute with no rows comes back as null
                    // rather than empty.
                    if (result == null) {
                        result = new EntityAttrMultiList();
                        result.setEntityId(entityId);
                        result.setEntitySpecAttrId(attrSpecId);
                    }
                    result.getValues().add(rs.getInt(1));
                    if (rs.getString(2) != null) {
                        titles.add(rs.getString(2));
                    }
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        if (result != null) {
            result.setTitle(String.join(", ", titles));
        }
        return result;
    }

    @Override
    public void insert(int entityId, EntityAttr attr) throws BGException {
        String query = "INSERT INTO " + table + " SET " + idName() + "=?, " + typeName() + "=?, val=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            for (int value : values((EntityAttrMultiList) attr)) {
                ps.setInt(1, entityId);
                ps.setInt(2, attr.getEntitySpecAttrId());
                ps.setInt(3, value);
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Replaces the stored items when they differ from the new ones.
     */
    @Override
    protected boolean updateImpl(int entityId, EntityAttrMultiList attr) throws SQLException, BGException {
        Set<Integer> values = values(attr);
        EntityAttrMultiList old = get(entityId, attr.getEntitySpecAttrId());
        // Compared as sets, so stored order and duplicates are ignored: stored [3, 7] against new
        // [7, 3, 3] counts as unchanged and nothing is written. With no stored rows (old is null)
        // the replace runs, even for an empty new set.
        if (old != null && new LinkedHashSet<>(old.getValues()).equals(values)) {
            return false;
        }
        // The flag is true when no positive id is left.
        return replaceImpl(entityId, attr, values.isEmpty());
    }

    /**
     * The chosen item ids, each once; ids of 0 or less are left out.
     */
    private static Set<Integer> values(EntityAttrMultiList attr) {
        // LinkedHashSet drops repeats but keeps first-seen order, so [5, 0, 5, -1, 2] becomes {5,
        // 2} and insert writes 5 before 2.
        Set<Integer> result = new LinkedHashSet<>();
        if (attr.getValues() != null) {
            for (Integer value : attr.getValues()) {
                if (value != null && value > 0) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * See {@link #itemFilterQuery(FilterEntityAttrList, List)}.
     */
    @Override
    protected String filterQuery(FilterEntityAttr filter, List<Object> params) {
        return itemFilterQuery((FilterEntityAttrList) filter, params);
    }
}
