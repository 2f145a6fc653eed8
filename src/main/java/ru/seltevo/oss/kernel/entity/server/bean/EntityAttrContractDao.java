package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;

/**
 * Attributes that point at a contract, one row each with the contract id in the value column.
 * The title is read from the contract table, so it always follows the contract. A contract id of
 * 0 or less removes the row.
 */
class EntityAttrContractDao extends EntityAttrColumnDao<EntityAttrContract> {
    private final String valueName;

    private final String contractTable;

    EntityAttrContractDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String valueName, String contractTable) {
        super(con, entityAttrDao, table, valueName);
        this.valueName = valueName;
        this.contractTable = contractTable;
    }

    @Override
    protected String selectQuery() {
        // The LEFT JOIN keeps the attribute when the contract row is missing; its title is then
        // null.
        return "SELECT p." + valueName + ", c.title FROM " + table + " AS p"
                + " LEFT JOIN " + contractTable + " AS c ON c.id=p." + valueName
                + " WHERE p." + idName() + "=? AND p." + typeName() + "=?";
    }

    @Override
    protected EntityAttrContract getFromRS(int entityId, int entitySpecAttrId, ResultSet rs) throws SQLException {
        return new EntityAttrContract(entityId, entitySpecAttrId, rs.getInt(1), rs.getString(2));
    }

    @Override
    protected Object[] values(EntityAttrContract attr) {
        // Only positive contract ids are stored; any other id gives null, which removes the row on
        // update.
        return attr.getValue() > 0 ? new Object[]{attr.getValue()} : null;
    }
}
