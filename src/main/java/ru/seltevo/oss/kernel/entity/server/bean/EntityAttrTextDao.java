/*
 * Keeps a text attribute in a single column through EntityAttrColumnDao, which this class supplies
 * with a row reader, the values to write and a case-insensitive filter.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * Text attributes, one row each with the text in the value column. A null text removes the row.
 */
class EntityAttrTextDao extends EntityAttrColumnDao<EntityAttrText> {
    /**
     * Kept here as well because filterQuery needs the column name.
     */
    private final String valueName;

    EntityAttrTextDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String valueName) {
        super(con, entityAttrDao, table, valueName);
        this.valueName = valueName;
    }

    @Override
    protected EntityAttrText getFromRS(int entityId, int entitySpecAttrId, ResultSet rs) throws SQLException {
        // The text is read from the first result column.
        return new EntityAttrText(entityId, entitySpecAttrId, rs.getString(1));
    }

    @Override
    protected Object[] values(EntityAttrText attr) {
        // Only null yields no values; an empty string is still written.
        return attr.getValue() != null ? new Object[]{attr.getValue()} : null;
    }

    /**
     * The text contains the filter value, ignoring case.
     */
    @Override
    protected String filterQuery(FilterEntityAttr filter, List<Object> params) {
        FilterEntityAttrText textFilter = (FilterEntityAttrText) filter;
        StringBuilder query = filterQueryStart(filter.getEntitySpecAttrIds(), params);
        if (textFilter.getValue() != null) {
            // Both sides are upper-cased, so 'abc' matches 'xABCy'; % and _ in the value act as
            // LIKE wildcards.
            query.append(" AND UPPER(").append(valueName).append(") LIKE ?");
            params.add("%" + textFilter.getValue().toUpperCase() + "%");
        }
        return query.toString();
    }
}
