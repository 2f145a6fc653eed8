/*
 * Stores subscriber address ranges with their periods in the inv_ip_resource_subscription_real
 * table, with no link to a resource id. Row mapping and update binding plug into AbstractIdDao.
 * findFromDate runs its own query to find one range of a subscriber that overlaps the given
 * addresses and is still active from a date.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscriptionReal;

public class IpResourceSubscriptionRealDao extends AbstractIdDao<IpResourceSubscriptionReal> {
    public IpResourceSubscriptionRealDao(Connection con, int moduleId) {
        super(con, "inv_ip_resource_subscription_real", moduleId);
    }

    @Override
    protected IpResourceSubscriptionReal getFromRS(ResultSet rs) throws SQLException {
        // Maps columns directly by name; unlike the resource-linked subscription, this row has no
        // ipResourceId.
        return new IpResourceSubscriptionReal()
                .setId( rs.getInt("id"))
                .setAddressFrom( rs.getBytes("addressFrom"))
                .setAddressTo( rs.getBytes("addressTo"))
                .setDateFrom( TimeUtils.convertSqlDateToDate(rs.getDate("dateFrom")))
                .setDateTo( TimeUtils.convertSqlDateToDate(rs.getDate("dateTo")))
                .setSubscriberId( rs.getInt("subscriberId"))
                .setSubscriberTitle( rs.getString("subscriberTitle"))
                ;
    }

    @Override
    protected void updateImpl(IpResourceSubscriptionReal ipResourceSubscriptionReal) throws SQLException {
        String querySet = "addressFrom=?, addressTo=?, dateFrom=?, dateTo=?, subscriberId=?, subscriberTitle=?";

        // Addresses are bound with setBytes; values must follow the querySet order, and paramIndex
        // ends at 7, one past the last SET placeholder, before executeUpdate.
        try (PreparedStatement ps = prepareStatement(ipResourceSubscriptionReal, querySet)) {
            int paramIndex = 1;
            ps.setBytes(paramIndex++, ipResourceSubscriptionReal.getAddressFrom());
            ps.setBytes(paramIndex++, ipResourceSubscriptionReal.getAddressTo());
            ps.setDate (paramIndex++, TimeUtils.convertDateToSqlDate(ipResourceSubscriptionReal.getDateFrom()));
            ps.setDate (paramIndex++, TimeUtils.convertDateToSqlDate(ipResourceSubscriptionReal.getDateTo()));
            ps.setInt(paramIndex++, ipResourceSubscriptionReal.getSubscriberId());
            ps.setString(paramIndex++, ipResourceSubscriptionReal.getSubscriberTitle());

            executeUpdate(ipResourceSubscriptionReal, paramIndex, ps);
        }
    }

    public IpResourceSubscriptionReal findFromDate(int subscriberId, byte[] addressFrom, byte[] addressTo, Date dateFrom) throws SQLException {
        // With no upper bound, the search covers the single address addressFrom.
        if (addressTo == null)
            addressTo = addressFrom;

        StringBuilder sb = new StringBuilder(100);

        sb.append("SELECT *");
        sb.append(" FROM ").append(tableName).append(" as subscription ");
        // A null dateFrom makes dateTo>=? unknown, so in that case only rows with no end date
        // match.
        sb.append(" WHERE 1=1 AND (subscription.dateTo IS NULL OR subscription.dateTo>=?)");
        // Overlap test: placeholder 2 gets addressTo and 3 gets addressFrom, so a row matches when
        // it starts at or before the requested end and ends at or after the requested start; if
        // both addresses are null, nothing matches.
        sb.append(" AND (subscription.addressFrom<=?) AND (subscription.addressTo>=?)");
        // subscriberId is an int and is appended straight into the SQL text.
        sb.append(" AND subscription.subscriberId = "+subscriberId);

        IpResourceSubscriptionReal result = null;
        try (PreparedStatement ps = con.prepareStatement(sb.toString());) {
            ps.setDate(1, TimeUtils.convertDateToSqlDate(dateFrom));
            ps.setBytes(2, addressTo);
            ps.setBytes(3, addressFrom);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; with no ORDER BY, which overlapping row that is when
                // several match is left to the database.
                if (rs.next()) {
                    result = getFromRS(rs);
                }
            }
        }
        return result;
    }
}
