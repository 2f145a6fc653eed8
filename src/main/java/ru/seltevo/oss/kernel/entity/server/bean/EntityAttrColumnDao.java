package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Storage of attributes that take one row each, the value being held in the given columns.
 */
abstract class EntityAttrColumnDao<A extends EntityAttr> extends EntityAttrDefaultDao<A> {
    private final String[] columns;

    EntityAttrColumnDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String... columns) {
        super(con, entityAttrDao, table);
        this.columns = columns;
    }

    /**
     * Query of one stored value; its parameters are the entity id and the attribute id, and it
     * returns the value columns first, in order. Subclasses that join a title add it after them.
     */
    protected String selectQuery() {
        // The value columns come first, in constructor order; getFromRS reads them by these
        // positions.
        return "SELECT " + String.join(", ", columns) + " FROM " + table + " WHERE " + idName() + "=? AND " + typeName() + "=?";
    }

    /**
     * The attribute from the current row of {@link #selectQuery()}.
     */
    protected abstract A getFromRS(int entityId, int entitySpecAttrId, ResultSet rs) throws SQLException;

    /**
     * Values of the columns in column order, or null when the attribute holds no value and is to
     * be removed.
     */
    protected abstract Object[] values(A attr);

    @Override
    public A get(int entityId, int attrSpecId) throws BGException {
        try (PreparedStatement ps = con.prepareStatement(selectQuery())) {
            ps.setInt(1, entityId);
            ps.setInt(2, attrSpecId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read.
                return rs.next() ? getFromRS(entityId, attrSpecId, rs) : null;
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void insert(int entityId, EntityAttr attr) throws BGException {
        // Null values mean no value, and no row stands for no value, so nothing is inserted.
        Object[] values = values((A) attr);
        if (values == null) {
            return;
        }
        // The INSERT ... SET form is MySQL syntax.
        StringBuilder query = new StringBuilder("INSERT INTO ").append(table)
                .append(" SET ").append(idName()).append("=?, ").append(typeName()).append("=?");
        for (String column : columns) {
            query.append(", ").append(column).append("=?");
        }
        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            int index = 1;
            ps.setInt(index++, entityId);
            ps.setInt(index++, attr.getEntitySpecAttrId());
            // Parameter order: entity id, attribute id, then the values in column order, matching
            // the SET clause.
            for (Object value : values) {
                ps.setObject(index++, value);
            }
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Removes the row when the attribute holds no value, inserts it when there is none yet, and
     * otherwise updates it. The update is limited to a row whose values differ (compared with
     * &lt;=&gt;, so NULL equals NULL, and texts case-sensitively), so an unchanged value reports
     * false.
     */
    @Override
    protected boolean updateImpl(int entityId, A attr) throws SQLException, BGException {
        Object[] values = values(attr);
        if (values == null) {
            return deleteImpl(entityId, attr.getEntitySpecAttrId());
        }
        if (get(entityId, attr.getEntitySpecAttrId()) == null) {
            insert(entityId, attr);
            return true;
        }

        StringBuilder set = new StringBuilder();
        StringBuilder same = new StringBuilder();
        // For example, columns val and custom_value with values (5, "x") give SET val=?,
        // custom_value=? and NOT (val<=>? AND BINARY custom_value<=>?).
        for (int i = 0; i < columns.length; i++) {
            set.append(i == 0 ? "" : ", ").append(columns[i]).append("=?");
            // Texts are compared as BINARY, so a change in letter case alone is still a change.
            same.append(i == 0 ? "" : " AND ").append(values[i] instanceof String ? "BINARY " : "").append(columns[i]).append("<=>?");
        }
        String query = "UPDATE " + table + " SET " + set + " WHERE " + idName() + "=? AND " + typeName() + "=? AND NOT (" + same + ")";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            // The values are bound twice, once for SET and once for the NOT (...) test, with the
            // two ids in between: 2n+2 parameters for n columns.
            for (Object value : values) {
                ps.setObject(index++, value);
            }
            ps.setInt(index++, entityId);
            ps.setInt(index++, attr.getEntitySpecAttrId());
            for (Object value : values) {
                ps.setObject(index++, value);
            }
            // No row is matched when the stored values already equal the new ones, so this returns
            // false.
            return ps.executeUpdate() > 0;
        }
    }
}
