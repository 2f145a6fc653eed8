/*
 * Keeps a phone attribute as numbered rows of entity id, attribute spec id, position n,
 * digits-only number and comment. insert numbers the cleaned items from 1 in list order, and get
 * reads them back sorted by n, returning null when there are none. updateImpl cleans the new list
 * the same way and compares it position by position with what get returns. It calls replaceImpl
 * only when something differs. filterQuery adds a digits-only substring match to the condition
 * from filterQueryStart.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone.PhoneItem;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;

/**
 * Phone attributes, one row per number: its position n, the number with everything but digits
 * removed, and the comment. An attribute with no number removes its rows.
 */
class EntityAttrPhoneDao extends EntityAttrDefaultDao<EntityAttrPhone> {
    EntityAttrPhoneDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table) {
        super(con, entityAttrDao, table);
    }

    @Override
    public EntityAttrPhone get(int entityId, int attrSpecId) throws BGException {
        EntityAttrPhone result = null;
        // Sorting by n restores the order insert wrote, which the positional comparison in same
        // depends on.
        String query = "SELECT phone, comment FROM " + table + " WHERE " + idName() + "=? AND " + typeName() + "=? ORDER BY n";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, entityId);
            ps.setInt(2, attrSpecId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (result == null) {
                        // Created on the first row, so no rows gives null, which updateImpl treats
                        // as nothing stored.
                        result = new EntityAttrPhone(entityId, attrSpecId);
                    }
                    result.getContactList().add(new PhoneItem(rs.getString(1), rs.getString(2)));
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    @Override
    public void insert(int entityId, EntityAttr attr) throws BGException {
        String query = "INSERT INTO " + table + " SET " + idName() + "=?, " + typeName() + "=?, n=?, phone=?, comment=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // Positions restart at 1 on each call and leave no gaps for dropped numbers: ['+7
            // (900) 1', '--', '8-800'] is written as n=1 '79001' and n=2 '8800'.
            int n = 1;
            for (PhoneItem item : items((EntityAttrPhone) attr)) {
                ps.setInt(1, entityId);
                ps.setInt(2, attr.getEntitySpecAttrId());
                ps.setInt(3, n++);
                ps.setString(4, item.getPhone());
                ps.setString(5, item.getComment());
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Replaces the stored numbers when they differ from the new ones, in number, order or
     * comment.
     */
    @Override
    protected boolean updateImpl(int entityId, EntityAttrPhone attr) throws SQLException, BGException {
        List<PhoneItem> items = items(attr);
        EntityAttrPhone old = get(entityId, attr.getEntitySpecAttrId());
        // With no stored rows the replace runs, even for an empty list.
        if (old != null && same(old.getContactList(), items)) {
            return false;
        }
        return replaceImpl(entityId, attr, items.isEmpty());
    }

    /**
     * The numbers of the attribute reduced to digits; numbers with no digits are left out.
     */
    private static List<PhoneItem> items(EntityAttrPhone attr) {
        List<PhoneItem> result = new ArrayList<>();
        if (attr.getContactList() != null) {
            for (PhoneItem item : attr.getContactList()) {
                // A null number becomes an empty string and is dropped; the comment is kept as is,
                // null included.
                String phone = item.getPhone() != null ? item.getPhone().replaceAll("\\D", "") : "";
                if (!phone.isEmpty()) {
                    result.add(new PhoneItem(phone, item.getComment()));
                }
            }
        }
        return result;
    }

    /**
     * Order counts: the same numbers in another order are a change. Objects.equals treats two null
     * phones or comments as equal.
     */
    private static boolean same(List<PhoneItem> a, List<PhoneItem> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!Objects.equals(a.get(i).getPhone(), b.get(i).getPhone()) || !Objects.equals(a.get(i).getComment(), b.get(i).getComment())) {
                return false;
            }
        }
        return true;
    }

    /**
     * One of the numbers contains the digits of the filter value.
     */
    @Override
    protected String filterQuery(FilterEntityAttr filter, List<Object> params) {
        FilterEntityAttrPhone phoneFilter = (FilterEntityAttrPhone) filter;
        StringBuilder query = filterQueryStart(filter.getEntitySpecAttrIds(), params);
        // A null value adds no phone condition, leaving only the one from filterQueryStart.
        if (phoneFilter.getValue() != null) {
            query.append(" AND phone LIKE ?");
            // The value is cut to digits, so '+7 900' gives '%7900%'; a value with no digits gives
            // '%%', which matches any non-null phone.
            params.add("%" + phoneFilter.getValue().replaceAll("\\D", "") + "%");
        }
        return query.toString();
    }
}
