package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * DAO of a generic entity: its specifications come from the directory of {@link EntitySpec} and
 * its attribute specifications from the directory of {@link EntitySpecAttr}. The subclass reads
 * the entity from a row ({@link #getFromRSImpl(ResultSet)}); a row is read by id with
 * {@link #getQueryById()}.
 */
public abstract class AbstractEntityDao<T extends Id> extends AbstractEntityAttrDao<T> {
    /**
     * Generic entities keep their attribute values by the entity id (entityId) and the attribute
     * id (entitySpecAttrId); no storage of the values is in the build yet, so the entities have no
     * attribute values and a search by attributes is refused.
     */
    private static final EntityAttrSupport ENTITY_SUPPORT = new EntityAttrSupport("entityId", "entitySpecAttrId");

    /**
     * @param attrTablePrefix start of the names of the attribute tables, null for "entity"
     */
    protected AbstractEntityDao(Connection con, String tableName, String attrTablePrefix, int moduleId, int userId) {
        // A null prefix falls back to "entity", so the attribute tables are then named from that
        // prefix.
        super(con, tableName, attrTablePrefix != null ? attrTablePrefix : "entity", ENTITY_SUPPORT, moduleId, userId);
    }

    /**
     * The entity from the current row.
     */
    protected abstract T getFromRSImpl(ResultSet rs) throws SQLException, BGException;

    /**
     * See {@link #getFromRSImpl(ResultSet)}; the subclass loads the attributes it holds itself.
     */
    @Override
    protected T getFromRS(ResultSet rs, boolean loadAttributes) throws SQLException {
        // The loadAttributes flag is not used. getFromRS may only throw SQLException, so a
        // BGException from the subclass is wrapped here, keeping it as the cause.
        try {
            return getFromRSImpl(rs);
        } catch (BGException ex) {
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    /**
     * Query of one row, with the id as its parameter.
     */
    protected String getQueryById() {
        return "SELECT * FROM " + tableName + " WHERE id=?";
    }

    /**
     * The entity with the id read by {@link #getQueryById()}, or null.
     */
    @Override
    public T get(int id) throws BGException {
        // The statement and its result set are closed by try-with-resources, also when reading the
        // row fails.
        try (PreparedStatement ps = con.prepareStatement(getQueryById())) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; no row gives null, not an exception.
                return rs.next() ? getFromRS(rs, true) : null;
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public Directory<? extends EntitySpec> getEntitySpecDirectory() throws BGException {
        // The directory is built on the first call and kept for the life of this DAO; later calls
        // reuse it.
        if (entitySpecDirectory == null) {
            entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(EntitySpec.class, con, 0, true);
        }
        return entitySpecDirectory;
    }

    @Override
    protected Directory<? extends AbstractSpecAttr> getEntitySpecAttrDirectory() throws BGException {
        // Built once on the first call and reused afterwards, like the specification directory.
        if (entitySpecAttrDirectory == null) {
            entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(EntitySpecAttr.class, con, 0, true);
        }
        return entitySpecAttrDirectory;
    }
}
