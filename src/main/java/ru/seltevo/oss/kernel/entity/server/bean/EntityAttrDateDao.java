/*
 * Maps a date attribute to the one column named valueName. values converts the date to a SQL date
 * for writing, and getFromRS reads it back from the first column of the inherited select query.
 * filterQuery adds bounds on the same column to the shared filter start. The name is kept here as
 * well because the parent keeps its column list private.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;

/**
 * Date attributes, one row each with the date in the value column. A null date removes the row.
 */
class EntityAttrDateDao extends EntityAttrColumnDao<EntityAttrDate> {
    private final String valueName;

    EntityAttrDateDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String valueName) {
        super(con, entityAttrDao, table, valueName);
        this.valueName = valueName;
    }

    @Override
    protected EntityAttrDate getFromRS(int entityId, int entitySpecAttrId, ResultSet rs) throws SQLException {
        return new EntityAttrDate(entityId, entitySpecAttrId, rs.getDate(1));
    }

    @Override
    protected Object[] values(EntityAttrDate attr) {
        return attr.getValue() != null ? new Object[]{TimeUtils.convertDateToSqlDate(attr.getValue())} : null;
    }

    /**
     * The date lies within the filter period, both ends included.
     */
    @Override
    protected String filterQuery(FilterEntityAttr filter, List<Object> params) {
        FilterEntityAttrDate dateFilter = (FilterEntityAttrDate) filter;
        StringBuilder query = filterQueryStart(filter.getEntitySpecAttrIds(), params);
        // Each bound is optional and adds one parameter after the attribute ids. With neither
        // bound, every stored date of those attributes matches; with only periodTo set, the query
        // ends in valueName<=?.
        if (dateFilter.getPeriodFrom() != null) {
            query.append(" AND ").append(valueName).append(">=?");
            params.add(TimeUtils.convertDateToSqlDate(dateFilter.getPeriodFrom()));
        }
        if (dateFilter.getPeriodTo() != null) {
            query.append(" AND ").append(valueName).append("<=?");
            params.add(TimeUtils.convertDateToSqlDate(dateFilter.getPeriodTo()));
        }
        return query.toString();
    }
}
