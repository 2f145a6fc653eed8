package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;

/**
 * Storage of the attributes of one type in one table. Rows are keyed by the entity id and the
 * attribute specification id; the names of these two columns come from the entity DAO that owns
 * this one, so the same code serves tables of different entities.
 */
abstract class EntityAttrDefaultDao<A extends EntityAttr> {
    protected final Connection con;

    protected final AbstractEntityAttrDao<?> entityAttrDao;

    protected final String table;

    public EntityAttrDefaultDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table) {
        this.con = con;
        this.entityAttrDao = entityAttrDao;
        this.table = table;
    }

    /**
     * Creates the table of the values where a storage keeps them in a table of its own; the tables
     * of data/schema.sql need nothing.
     */
    protected void createTable() {
    }

    /**
     * Column of the entity id.
     */
    protected String idName() {
        // Both column names come from the owner's support, shared by every storage of one entity
        // kind.
        return entityAttrDao.support.idName;
    }

    /**
     * Column of the attribute specification id.
     */
    protected String typeName() {
        return entityAttrDao.support.typeName;
    }

    /**
     * The stored attribute, or null when the entity has no value for it.
     */
    public abstract A get(int entityId, int attrSpecId) throws BGException;

    /**
     * Stores a new value; the entity must have none yet.
     */
    public abstract void insert(int entityId, EntityAttr attr) throws BGException;

    /**
     * Stores the value, replacing the old one.
     *
     * @return true when something changed
     */
    protected abstract boolean updateImpl(int entityId, A attr) throws SQLException, BGException;

    /**
     * Checked by the owner: the attribute is of this storage's class.
     */
    @SuppressWarnings("unchecked")
    boolean update(int entityId, EntityAttr attr) throws SQLException, BGException {
        // The cast is unchecked; the owner must pass an attribute of this storage's class.
        return updateImpl(entityId, (A) attr);
    }

    /**
     * Removes the value.
     *
     * @return true when there was one
     */
    protected boolean deleteImpl(int entityId, int entitySpecAttrId) throws SQLException {
        // This removes every row of the attribute for the entity, so it also serves attributes
        // kept in several rows.
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE " + idName() + "=? AND " + typeName() + "=?")) {
            ps.setInt(1, entityId);
            ps.setInt(2, entitySpecAttrId);
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Stores an attribute kept in several rows anew: removes its rows and, unless it holds no
     * value, inserts them again.
     *
     * @return true when something changed
     */
    protected boolean replaceImpl(int entityId, A attr, boolean empty) throws SQLException, BGException {
        // Deleting first means insert never meets old rows. For an empty attribute, the result is
        // true only if rows existed.
        boolean deleted = deleteImpl(entityId, attr.getEntitySpecAttrId());
        if (empty) {
            return deleted;
        }
        insert(entityId, attr);
        // This reports true even when the same values were stored before.
        return true;
    }

    /**
     * Called after an item of the address directory changed, to rebuild what the stored values
     * derive from it. Values of this type do not refer to the address directory, so there is
     * nothing to rebuild.
     */
    void onUpdate(ServerContext context, Class<?> clazz, int id) throws SQLException, BGException {
    }

    /**
     * Query of the ids of the entities whose values meet the filter; its parameters are added to
     * params in order. This storage has no search of its own, so the filter is rejected.
     */
    protected String filterQuery(FilterEntityAttr filter, List<Object> params) throws BGException {
        throw new BGIllegalArgumentException("Поиск по атрибутам этого типа не поддерживается");
    }

    /**
     * Start of a filter query: "SELECT id FROM table WHERE true", limited to the given attribute
     * ids when there are any.
     */
    protected StringBuilder filterQueryStart(Set<Integer> entitySpecAttrIds, List<Object> params) {
        // "WHERE true" lets every condition after it be appended as " AND ...".
        StringBuilder query = new StringBuilder("SELECT ").append(idName()).append(" FROM ").append(table).append(" WHERE true");
        if (entitySpecAttrIds != null && !entitySpecAttrIds.isEmpty()) {
            // For example, 3 ids: ",?" repeated gives ",?,?,?", and substring(1) drops the first
            // comma. The ids are added in the set's order, matching the placeholders.
            query.append(" AND ").append(typeName()).append(" IN (").append(",?".repeat(entitySpecAttrIds.size()).substring(1)).append(")");
            params.addAll(entitySpecAttrIds);
        }
        return query;
    }

    /**
     * Filter query of a list or multi-list attribute kept in the val column: the attribute (any
     * attribute of the type when the filter gives none) has one of the filter items (any item when
     * the filter gives none).
     */
    protected String itemFilterQuery(FilterEntityAttrList filter, List<Object> params) {
        // An attribute id of 0 or less is passed as null, so any attribute of the type matches.
        StringBuilder query = filterQueryStart(filter.getEntitySpecAttrId() > 0 ? Set.of(filter.getEntitySpecAttrId()) : null, params);
        Set<Integer> valueIds = filter.getValueIds();
        if (valueIds != null && !valueIds.isEmpty()) {
            // The column name val is fixed here and is not taken from the storage's columns.
            query.append(" AND val IN (").append(",?".repeat(valueIds.size()).substring(1)).append(")");
            params.addAll(valueIds);
        }
        return query.toString();
    }
}
