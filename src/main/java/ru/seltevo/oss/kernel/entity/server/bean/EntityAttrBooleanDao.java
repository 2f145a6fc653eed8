/*
 * Maps a flag attribute to the single value column: getFromRS reads it with getBoolean from the
 * first column of the inherited select query, and values writes it back as a one-element array.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;

/**
 * Flag attributes, one row each with the flag in the value column.
 */
class EntityAttrBooleanDao extends EntityAttrColumnDao<EntityAttrBoolean> {
    EntityAttrBooleanDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String valueName) {
        super(con, entityAttrDao, table, valueName);
    }

    @Override
    protected EntityAttrBoolean getFromRS(int entityId, int entitySpecAttrId, ResultSet rs) throws SQLException {
        // getBoolean reads a SQL NULL as false, so a stored NULL comes back as an unset flag.
        return new EntityAttrBoolean(entityId, entitySpecAttrId, rs.getBoolean(1));
    }

    @Override
    protected Object[] values(EntityAttrBoolean attr) {
        // This array is never null, so an update never removes the row, and a false flag is stored
        // rather than deleted.
        return new Object[]{attr.getValue()};
    }
}
