/*
 * Reads and writes entity specifications in the entity_spec directory through
 * AbstractDirectoryIdDao. Each spec also carries its attribute list, which an EntitySpecAttrDao on
 * the same connection loads on read and writes after the spec row is saved.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Directory of entity specifications (entity_spec), each with its attributes linked in
 * entity_spec_attr_link ({@link EntitySpecAttrDao}).
 */
public class EntitySpecDao extends AbstractDirectoryIdDao<EntitySpec> {
    private final EntitySpecAttrDao attrDao;

    public EntitySpecDao(Connection con) {
        super(con, "entity_spec", 0);
        attrDao = new EntitySpecAttrDao(con);
    }

    @Override
    protected EntitySpec getFromRS(ResultSet rs) throws SQLException, BGException {
        int id = rs.getInt("id");
        // One listByEntitySpec call per row read.
        EntitySpec result = new EntitySpec().setAttributeList(attrDao.listByEntitySpec(id));
        result.setId(id);
        result.setTitle(rs.getString("title"));
        return result;
    }

    @Override
    protected void updateImpl(EntitySpec entitySpec) throws BGException, SQLException {
        // An id of 0 or less means a new spec and leads to an insert.
        boolean update = entitySpec.getId() > 0;
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?" + (update ? " WHERE id=?" : "");
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, entitySpec.getTitle());
            if (update) {
                ps.setInt(2, entitySpec.getId());
            }
            ps.executeUpdate();
            if (!update) {
                // The generated id is set before attrDao.update, so the attribute links get the
                // new spec's id.
                entitySpec.setId(ServerUtils.lastInsertId(ps));
            }
        }
        // Runs on every save, insert or update.
        attrDao.update(entitySpec);
    }
}
