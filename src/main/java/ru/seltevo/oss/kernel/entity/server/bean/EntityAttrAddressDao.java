/*
 * Stores entity address attributes in a table whose name, house-id column and title column come
 * from the caller, so each query is built from those names plus idName() and typeName(). get,
 * insert and updateImpl work on one row per entity and attribute spec. updateImpl chooses between
 * delete, conditional update and insert. onUpdate runs after a city, area, street, quarter or
 * house changes: it finds the affected houses through HouseDao and uses AddressUtils to rewrite
 * the stored title of every address on them.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

class EntityAttrAddressDao extends EntityAttrDefaultDao<EntityAttrAddress> {
    /**
     * Column holding the house id; every select, insert and update uses it, and onUpdate looks
     * rows up by it.
     */
    final String addressHouseIdName;

    /**
     * Column holding the formatted address title, which onUpdate rewrites.
     */
    private final String addressTitleName;

    public EntityAttrAddressDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String addressHouseIdName, String addressTitleName) {
        super(con, entityAttrDao, table);
        this.addressHouseIdName = addressHouseIdName;
        this.addressTitleName = addressTitleName;
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless. The primary key on entityId and
     * entitySpecAttrId allows one address per entity and attribute. Failures are only logged.
     */
    @Override
    protected void createTable() {
        try (Statement createStatement = con.createStatement()) {
            createStatement.execute("CREATE TABLE IF NOT EXISTS `" + table + "` ( " + "`entityId` int(11) NOT NULL DEFAULT 0, " + "`entitySpecAttrId` int(11) NOT NULL DEFAULT 0, " + "`houseId` int(10) unsigned DEFAULT NULL, " + "`flat` varchar(10) DEFAULT NULL, " + "`room` varchar(5) NOT NULL DEFAULT '', " + "`pod` int(10) DEFAULT 0, "
                    + "`floor` int(10) DEFAULT 0, " + "`value` varchar(255) DEFAULT NULL, " + "`comment` varchar(255) DEFAULT NULL, " + "`format_key` varchar(45) DEFAULT '', " + "PRIMARY KEY (`entityId`,`entitySpecAttrId`) " + ")");
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
    }

    @Override
    public EntityAttrAddress get(int entityId, int attrSpecId) throws BGException {
        EntityAttrAddress result = null;
        // This column order fixes the positions 1 to 8 read below: house id, pod, floor, flat,
        // room, comment, format_key, title.
        String query = "SELECT " + addressHouseIdName + ", pod, floor, flat, room, comment, format_key, " + addressTitleName + " FROM " + table + "  WHERE " + idName() + "=? AND " + typeName() + "=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, entityId);
            ps.setInt(2, attrSpecId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is used. With no row the method returns null, which
                // updateImpl treats as a signal to insert.
                if (rs.next())
                    result = new EntityAttrAddress(entityId, attrSpecId).setHouseId(rs.getInt(1)).setPod(rs.getInt(2)).setFloor(rs.getInt(3)).setFlat(rs.getString(4)).setRoom(rs.getString(5)).setComment(rs.getString(6)).setFormatKey(rs.getString(7))
                            .setTitle(rs.getString(8));
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        return result;
    }

    @Override
    public void insert(int entityId, EntityAttr attr) throws BGException {
        EntityAttrAddress address = (EntityAttrAddress) attr;
        String query = "INSERT INTO " + table + " SET " + idName() + "=?, " + typeName() + "=?, " + addressHouseIdName + "=?, pod=?, floor=?, flat=?, room=?, comment=?, format_key=?, " + addressTitleName + "=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, entityId);
            ps.setInt(2, attr.getEntitySpecAttrId());
            ps.setInt(3, address.getHouseId());
            ps.setInt(4, address.getPod());
            ps.setInt(5, address.getFloor());
            ps.setString(6, address.getFlat());
            // room is declared NOT NULL DEFAULT '', so a null room is written as an empty string.
            ps.setString(7, address.getRoom() == null ? "" : address.getRoom());
            ps.setString(8, address.getComment());
            ps.setString(9, address.getFormatKey());
            ps.setString(10, address.getTitle());
            ps.executeUpdate();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Returns whether the table changed. A negative house id deletes the attribute instead of
     * storing it. When a row exists, the UPDATE matches only if at least one column differs, so an
     * unchanged address returns false. With no row the address is inserted and true is returned.
     */
    @Override
    protected boolean updateImpl(int entityId, EntityAttrAddress address) throws SQLException, BGException {
        if (address == null)
            return false;

        if (address.getHouseId() < 0)
            return deleteImpl(entityId, address.getEntitySpecAttrId());

        final EntityAttrAddress oldEntityAttr = get(entityId, address.getEntitySpecAttrId());
        if (oldEntityAttr != null) {
            // The query has 18 placeholders: 8 new values, then the entity id and attribute spec
            // id, then the same 8 values again for the change test. BINARY makes the title
            // comparison case-sensitive, so a title that differs only in letter case still counts
            // as a change.
            String query = "UPDATE " + table + " SET " + addressHouseIdName + "=?, pod=?, floor=?, flat=?, room=?, comment=?, format_key=?, " + addressTitleName + "=? WHERE " + idName() + "=? AND " + typeName() + "=? AND ( " + addressHouseIdName
                    + "<>? OR pod<>? OR floor<>? OR flat<>? OR room<>? OR comment<>? OR format_key<>? OR BINARY " + addressTitleName + "<>? )";

            try (PreparedStatement psUpdate = con.prepareStatement(query)) {

                int parameterIndex = 1;
                psUpdate.setInt(parameterIndex++, address.getHouseId());
                psUpdate.setInt(parameterIndex++, address.getPod());
                psUpdate.setInt(parameterIndex++, address.getFloor());
                psUpdate.setString(parameterIndex++, address.getFlat());
                psUpdate.setString(parameterIndex++, address.getRoom() == null ? "" : address.getRoom());
                psUpdate.setString(parameterIndex++, address.getComment());
                psUpdate.setString(parameterIndex++, address.getFormatKey());
                psUpdate.setString(parameterIndex++, address.getTitle());

                psUpdate.setInt(parameterIndex++, entityId);
                psUpdate.setInt(parameterIndex++, address.getEntitySpecAttrId());

                // The comparison values must equal the SET values, including the null-to-empty
                // room. Otherwise an unchanged row would look changed.
                psUpdate.setInt(parameterIndex++, address.getHouseId());
                psUpdate.setInt(parameterIndex++, address.getPod());
                psUpdate.setInt(parameterIndex++, address.getFloor());
                psUpdate.setString(parameterIndex++, address.getFlat());
                psUpdate.setString(parameterIndex++, address.getRoom() == null ? "" : address.getRoom());
                psUpdate.setString(parameterIndex++, address.getComment());
                psUpdate.setString(parameterIndex++, address.getFormatKey());
                psUpdate.setString(parameterIndex++, address.getTitle());

                return psUpdate.executeUpdate() > 0;
            }
        } else {
            insert(entityId, address);
            return true;
        }
    }

    /**
     * Chooses the houses to refresh from the class of the changed item. The id goes into the
     * first, second, third or fourth argument of HouseDao.list for a city, area, street or
     * quarter, and a house yields only itself. The checks use isAssignableFrom and run in order,
     * so subclasses match too. Any other class throws IllegalArgumentException. HouseDao is closed
     * before any row is updated.
     */
    void onUpdate(ServerContext context, Class<?> clazz, int id) throws SQLException, BGException {
        Setup setup = context.getSetup();
        AddressUtils addressUtils = new AddressUtils(context);

        List<House> houseList;
        try (HouseDao houseDao = new HouseDao(con)) {
            if (City.class.isAssignableFrom(clazz)) {
                houseList = houseDao.list(id, 0, 0, 0, 0, null, null);
            } else if (Area.class.isAssignableFrom(clazz)) {
                houseList = houseDao.list(0, id, 0, 0, 0, null, null);
            } else if (Street.class.isAssignableFrom(clazz)) {
                houseList = houseDao.list(0, 0, id, 0, 0, null, null);
            } else if (Quarter.class.isAssignableFrom(clazz)) {
                houseList = houseDao.list(0, 0, 0, id, 0, null, null);
            } else if (House.class.isAssignableFrom(clazz)) {
                houseList = Collections.singletonList(houseDao.get(id));
            } else {
                throw new IllegalArgumentException();
            }
        }

        // Both statements are prepared once and reused for every house.
        if (Utils.notEmptyCollection(houseList)) {
            try (PreparedStatement ps = con.prepareStatement("SELECT pod, floor, flat, room, comment, format_key, " + idName() + ", " + typeName() + " FROM " + table + "  WHERE " + addressHouseIdName + "=?");
                 PreparedStatement updatePS = con.prepareStatement("UPDATE " + table + " SET " + addressTitleName + "=?  WHERE " + idName() + "=? AND " + typeName() + "=?")) {
                for (House house : houseList) {
                    // Skips null entries so the remaining houses are still refreshed.
                    if (house == null) {
                        continue;
                    }
                    ps.setInt(1, house.getId());
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        // Columns 7 and 8 carry the entity id and attribute spec id that key the
                        // UPDATE below. The house id is not read back because the house object
                        // itself is passed on.
                        EntityAttrAddress attrAddress = new EntityAttrAddress(rs.getInt(7), rs.getInt(8));
                        attrAddress.setPod(rs.getInt(1));
                        attrAddress.setFloor(rs.getInt(2));
                        attrAddress.setFlat(rs.getString(3));
                        attrAddress.setRoom(rs.getString(4));
                        attrAddress.setComment(rs.getString(5));
                        attrAddress.setFormatKey(rs.getString(6));
                        // The title is recomputed from the setup, the house and the stored pod,
                        // floor, flat, room, comment and format key, then written to that one
                        // entity/attribute row.
                        updatePS.setString(1, addressUtils.getAddress(setup, house, attrAddress));
                        updatePS.setInt(2, attrAddress.getEntityId());
                        updatePS.setInt(3, attrAddress.getEntitySpecAttrId());
                        updatePS.executeUpdate();
                    }
                    rs.close();
                }
            }
        }
    }
}
