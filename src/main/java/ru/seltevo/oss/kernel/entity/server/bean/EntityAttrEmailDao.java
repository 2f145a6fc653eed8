package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;

/**
 * E-mail attributes, one row each with the addresses as one text in the value column, in the form
 * of {@link EntityAttrEmail#toString()}: "Ivan &lt;ivan@example.com&gt;, &lt;info@example.com&gt;".
 * An attribute with no address removes the row.
 */
class EntityAttrEmailDao extends EntityAttrColumnDao<EntityAttrEmail> {
    /**
     * One address: the comment before it (may be empty) and the address in angle brackets.
     */
    private static final Pattern CONTACT = Pattern.compile("\\s*,?\\s*([^<]*?)\\s*<([^>]*)>");

    private final String valueName;

    EntityAttrEmailDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String valueName) {
        super(con, entityAttrDao, table, valueName);
        this.valueName = valueName;
    }

    @Override
    protected EntityAttrEmail getFromRS(int entityId, int entitySpecAttrId, ResultSet rs) throws SQLException {
        EntityAttrEmail result = new EntityAttrEmail(entityId, entitySpecAttrId);
        // A NULL value gives an attribute with an empty contact list.
        String value = rs.getString(1);
        if (value != null) {
            Matcher m = CONTACT.matcher(value);
            // Each match is one address. The leading \s*,?\s* takes the separator; text outside
            // the "comment <address>" form is skipped.
            while (m.find()) {
                result.getContactList().add(new EntityAttrEmail.EmailItem(m.group(2).trim(), m.group(1).isEmpty() ? null : m.group(1)));
            }
        }
        return result;
    }

    @Override
    protected Object[] values(EntityAttrEmail attr) {
        // The stored text is toString(), which getFromRS parses back with CONTACT, so both must
        // keep the same form. No address gives null, which removes the row.
        return attr.getAddressList().isEmpty() ? null : new Object[]{attr.toString()};
    }

    /**
     * The addresses contain the filter value.
     */
    @Override
    protected String filterQuery(FilterEntityAttr filter, List<Object> params) {
        FilterEntityAttrEmail emailFilter = (FilterEntityAttrEmail) filter;
        StringBuilder query = filterQueryStart(filter.getEntitySpecAttrIds(), params);
        // The value is trimmed and wrapped in % to match anywhere in the stored text. A null value
        // puts no limit on the text.
        if (emailFilter.getValue() != null) {
            query.append(" AND ").append(valueName).append(" LIKE ?");
            params.add("%" + emailFilter.getValue().trim() + "%");
        }
        return query.toString();
    }
}
