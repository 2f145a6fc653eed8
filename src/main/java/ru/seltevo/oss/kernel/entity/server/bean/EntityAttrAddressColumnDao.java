package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;

/**
 * Address attributes, one row each: house id, pod, floor, flat, room, comment, format_key and the
 * title, as the caller gives them. The column names for the house id and the title are supplied
 * by the caller. A negative house id removes the row; a null room is stored as an empty string.
 * The title is kept as given, and rebuilt in its format by {@link EntityAttrAddressDao} after a
 * change of the address directory.
 */
class EntityAttrAddressColumnDao extends EntityAttrColumnDao<EntityAttrAddress> {
    private final String addressHouseIdName;

    private final String addressTitleName;

    EntityAttrAddressColumnDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String addressHouseIdName, String addressTitleName) {
        // This column order fixes the result indexes in getFromRS (1 house id to 8 title) and the
        // order of values(); change all three together.
        super(con, entityAttrDao, table, addressHouseIdName, "pod", "floor", "flat", "room", "comment", "format_key", addressTitleName);
        this.addressHouseIdName = addressHouseIdName;
        this.addressTitleName = addressTitleName;
    }

    @Override
    void onUpdate(ServerContext context, Class<?> clazz, int id) throws SQLException, BGException {
        // The rebuild is done by a new EntityAttrAddressDao over the same table and column names,
        // so this class hands it no state of its own.
        new EntityAttrAddressDao(con, entityAttrDao, table, addressHouseIdName, addressTitleName).onUpdate(context, clazz, id);
    }

    @Override
    protected EntityAttrAddress getFromRS(int entityId, int entitySpecAttrId, ResultSet rs) throws SQLException {
        return new EntityAttrAddress(entityId, entitySpecAttrId).setHouseId(rs.getInt(1)).setPod(rs.getInt(2)).setFloor(rs.getInt(3))
                .setFlat(rs.getString(4)).setRoom(rs.getString(5)).setComment(rs.getString(6)).setFormatKey(rs.getString(7))
                .setTitle(rs.getString(8));
    }

    @Override
    protected Object[] values(EntityAttrAddress attr) {
        // A negative house id gives null, so updateImpl removes the row and insert stores nothing.
        // A house id of 0 is still stored.
        if (attr.getHouseId() < 0) {
            return null;
        }
        // Only a null room becomes ""; the other values are bound as they are, nulls included.
        return new Object[]{attr.getHouseId(), attr.getPod(), attr.getFloor(), attr.getFlat(),
                attr.getRoom() == null ? "" : attr.getRoom(), attr.getComment(), attr.getFormatKey(), attr.getTitle()};
    }

    /**
     * The address is in the filter house, or when no house is given in any house of the filter
     * street; flat and room, when given, are equal.
     */
    @Override
    protected String filterQuery(FilterEntityAttr filter, List<Object> params) {
        FilterEntityAttrAddress addressFilter = (FilterEntityAttrAddress) filter;
        StringBuilder query = filterQueryStart(filter.getEntitySpecAttrIds(), params);
        // The house wins over the street: the street is used only when no positive house id is
        // given. With neither, the address is not limited.
        if (addressFilter.getHouseId() > 0) {
            query.append(" AND ").append(addressHouseIdName).append("=?");
            params.add(addressFilter.getHouseId());
        } else if (addressFilter.getStreetId() > 0) {
            query.append(" AND ").append(addressHouseIdName).append(" IN (SELECT id FROM address_house WHERE street_id=?)");
            params.add(addressFilter.getStreetId());
        }
        // Flat and room are trimmed before comparing; blank ones put no limit on the search.
        if (Utils.notBlankString(addressFilter.getFlat())) {
            query.append(" AND flat=?");
            params.add(addressFilter.getFlat().trim());
        }
        if (Utils.notBlankString(addressFilter.getRoom())) {
            query.append(" AND room=?");
            params.add(addressFilter.getRoom().trim());
        }
        return query.toString();
    }
}
