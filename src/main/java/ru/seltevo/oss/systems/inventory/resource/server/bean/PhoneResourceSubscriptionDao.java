/*
 * Reads and writes phone-number subscriptions in inv_phone_resource_subscription, each tying a
 * number of a phone resource to a subscriber for a date period. Mapping, update binding, listing
 * and deletion go through AbstractIdDao with condition fragments and positional parameters.
 * subscribedPnones and freePhoneResource run their own queries on the shared connection. Period
 * filters share one shape: a null column date is open-ended, and a null argument turns its side of
 * the test off.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;

/**
 * Доступ к подключениям телефонному ресурсу к подписчику.
 *
 */
public class PhoneResourceSubscriptionDao extends AbstractIdDao<PhoneResourceSubscription> {
    public PhoneResourceSubscriptionDao(Connection con, int moduleId) {
        super(con, "inv_phone_resource_subscription", moduleId);
    }

    @Override
    protected PhoneResourceSubscription getFromRS(ResultSet rs) throws SQLException {
        return new PhoneResourceSubscription()
                .setId(rs.getInt("id"))
                .setPhoneResourseId(rs.getInt("phoneResId"))
                .setPhone(rs.getLong("phone"))
                .setDateFrom(rs.getDate("dateFrom"))
                .setDateTo(rs.getDate("dateTo"))
                .setSubscriberId(rs.getInt("subscriberId"))
                .setSubscriberTitle(rs.getString("subscriberTitle"))
                ;
    }

    @Override
    protected void updateImpl(PhoneResourceSubscription phoneResourceSubscription) throws SQLException {
        String querySet = "phoneResId=?, phone=?, dateFrom=?, dateTo=?,  subscriberId=?, subscriberTitle=?";

        // Values are bound in querySet order; index ends at 7, one past the last SET placeholder,
        // and is handed to executeUpdate.
        try (PreparedStatement ps = prepareStatement(phoneResourceSubscription, querySet)) {
            int index = 1;

            ps.setLong(index++, phoneResourceSubscription.getPhoneResourseId());
            ps.setLong(index++, phoneResourceSubscription.getPhone());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(phoneResourceSubscription.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(phoneResourceSubscription.getDateTo()));
            ps.setInt(index++, phoneResourceSubscription.getSubscriberId());
            ps.setString(index++, phoneResourceSubscription.getSubscriberTitle());
            executeUpdate(phoneResourceSubscription, index, ps);
        }
    }

    /**
     * Возвращает номера телефонных номеров ресурса работающие во диапазон дат
     * @param phoneResourceId ид телефонного ресурса
     * @param dateFrom дата от
     * @param dateTo дата до
     * @return номера телефонных номеров ресурса работающие во диапазон дат
     * @throws SQLException
     */
    public Set<Long> subscribedPnones(int phoneResourceId, Date dateFrom, Date dateTo) throws SQLException {
        // Distinct phone values of subscriptions that overlap the period.
        Set<Long> result = new HashSet<Long>(128);

        // Placeholders 2 and 3 take dateTo against the subscription start, and 4 and 5 take
        // dateFrom against its end, so a subscription matches when its period overlaps [dateFrom,
        // dateTo]. Example: for 1–31 Mar, a subscription from 15 Feb with no end date passes both
        // tests.
        final String query =
                  "SELECT phone"
                + " FROM " + tableName
                + " WHERE phoneResId=?"
                + " AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                + " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;

            ps.setInt(index++, phoneResourceId);
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateTo));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateTo));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateFrom));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateFrom));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getLong(1));
                }
            }
        }
        return result;
    }

    /**
     * Same overlap filter narrowed to one phone number, ordered by id. The Object[] must follow
     * the placeholders: resource, dateTo twice, dateFrom twice, phone.
     */
    public List<PhoneResourceSubscription> list(int phoneResourceId, Date dateFrom, Date dateTo, long phone) throws SQLException {
        return list(
                  "phoneResId=?"
                + " AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                + " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)"
                + " AND phone = ? "
                + ""
                , "id"
                , new Object[] {phoneResourceId, dateTo, dateTo, dateFrom, dateFrom, phone}
                );
    }

    /**
     * Returns all subscriptions of the resource that overlap the period, ordered by id.
     */
    public List<PhoneResourceSubscription> list(int phoneResourceId, Date dateFrom, Date dateTo) throws SQLException {
        return list(
                  "phoneResId=?"
                + " AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                + " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)"
                + ""
                , "id"
                , new Object[] {phoneResourceId, dateTo, dateTo, dateFrom, dateFrom}
                );
    }

    /**
     * Paged form of the period listing, ordered by phone instead of id.
     */
    public Result<PhoneResourceSubscription> list(int phoneResourceId, Date dateFrom, Date dateTo, Page page) throws SQLException {
        return list(page,
                  "phoneResId=?"
                + " AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                + " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)"
                , "phone"
                , new Object[] {phoneResourceId, dateTo, dateTo, dateFrom, dateFrom}
                );
    }

    /**
     * Counts, per phone resource, the subscriptions active on onDate, or all subscriptions when
     * onDate is null. A resource with no matching subscription gets no map entry, since GROUP BY
     * yields no row for it. Example: onDate 1 Mar and resource 7 holding periods 1 Jan–1 Feb and
     * 15 Feb–open gives {7=1}.
     */
    public Map<Integer, Long> freePhoneResource(List<Integer> phoneResourceIds, Date onDate)
            throws SQLException {

        // A null list fails fast with NullPointerException; an empty one returns early, which also
        // keeps an empty IN () out of the SQL.
        Objects.requireNonNull(phoneResourceIds, "phoneResourceIds must be not null");

        if (Utils.isEmptyCollection(phoneResourceIds)) {
            return new HashMap<Integer, Long>();
        }

        Map<Integer, Long> map  = new HashMap<Integer, Long>();

        String query =
                "SELECT phoneResId, COUNT(*) "
                + "FROM " + tableName+ " "
                + "WHERE phoneResId IN ( "
                    +Utils.toString(phoneResourceIds)+" ) "
                + (onDate!=null ? "AND (dateFrom is null OR dateFrom<=?) " + "AND (dateTo is null OR dateTo>=?)" : "")+ " "
                + "GROUP BY phoneResId";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            if (onDate!=null) {
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(onDate));
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(onDate));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    map.put(rs.getInt(1), rs.getLong(2));
                }
            }
        }

        return map;
    }

    /**
     * Удаляет все подключения для указанного подписчика
     * @param subscriberId ид подписчика
     * @return количество удалённых записей
     * @throws SQLException
     */
    public int deleteBySubscriberId(int subscriberId) throws SQLException {
        // Returns the row count from the base delete; SQLException propagates unwrapped, unlike in
        // the IP subscription DAO.
        return delete("subscriberId=?", new Object[] {subscriberId});
    }
}
