package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;

/**
 * List attributes, one row each with the id of the chosen item (val) and the custom value
 * (custom_value). The item title is read from the list values table (id, pid, title), so it
 * always follows the list. An attribute with no item and no custom value removes the row.
 */
class EntityAttrListDao extends EntityAttrColumnDao<EntityAttrList> {
    private final String valuesTable;

    EntityAttrListDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String valuesTable) {
        super(con, entityAttrDao, table, "val", "custom_value");
        this.valuesTable = valuesTable;
    }

    @Override
    protected String selectQuery() {
        // The join also needs pid to equal the attribute id, so an item of another list with the
        // same id is not taken. No item gives a null title.
        return "SELECT p.val, p.custom_value, v.title FROM " + table + " AS p"
                + " LEFT JOIN " + valuesTable + " AS v ON v.id=p.val AND v.pid=p." + typeName()
                + " WHERE p." + idName() + "=? AND p." + typeName() + "=?";
    }

    @Override
    protected EntityAttrList getFromRS(int entityId, int entitySpecAttrId, ResultSet rs) throws SQLException {
        // The title is column 3 and the custom value column 2, unlike the constructor order.
        EntityAttrList result = new EntityAttrList(entityId, entitySpecAttrId, rs.getInt(1), rs.getString(3));
        result.setCustomValue(rs.getString(2));
        return result;
    }

    @Override
    protected Object[] values(EntityAttrList attr) {
        // The row is removed only when there is no item and the custom value is blank.
        if (attr.getValue() <= 0 && Utils.isBlankString(attr.getCustomValue())) {
            return null;
        }
        // A non-positive item id is stored as 0; for example, -1 with custom value "abc" is stored
        // as (0, "abc").
        return new Object[]{Math.max(attr.getValue(), 0), attr.getCustomValue()};
    }

    /**
     * See {@link #itemFilterQuery(FilterEntityAttrList, List)}.
     */
    @Override
    protected String filterQuery(FilterEntityAttr filter, List<Object> params) {
        return itemFilterQuery((FilterEntityAttrList) filter, params);
    }
}
