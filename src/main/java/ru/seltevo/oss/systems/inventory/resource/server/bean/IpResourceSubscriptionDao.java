/*
 * Reads and writes IP address-range subscriptions in the inv_ip_resource_subscription table. Each
 * subscription links a range of an IP resource to a subscriber for a date period. Row mapping,
 * update binding and most listing go through the AbstractIdDao base, which takes SQL condition
 * fragments with positional parameters. listRuntime and find run their own JDBC statements on the
 * shared connection. find joins the module's IP resource table with this table to pick one
 * resource that fits a requested address and date window: either a range not held by another
 * subscriber (findFree) or one already subscribed (findSubscribed). Period filters treat a null
 * column date as open-ended.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;

/**
 * Доступ к подключениям адресных ресурсов.
 *
 */

public class IpResourceSubscriptionDao extends AbstractIdDao<IpResourceSubscription> {

    /**
     * Binds the DAO to the default subscription table; the protected constructor lets a subclass
     * point the same mapping and queries at another table.
     */
    public IpResourceSubscriptionDao(Connection con, int moduleId) {
        this(con, "inv_ip_resource_subscription", moduleId);
    }

    protected IpResourceSubscriptionDao(Connection con, String tableName, int moduleId) {
        super(con, tableName, moduleId);
    }

    @Override
    protected IpResourceSubscription getFromRS(ResultSet rs) throws SQLException {
        // Reads unprefixed column names; find uses the same mapper with the "subscription." prefix
        // for its joined rows.
        return getSubscriptionFromRS("", rs);
    }

    /**
     * Maps one row to a subscription, prepending prefix to every column label so the mapper works
     * on both plain and table-qualified result sets.
     */
    protected IpResourceSubscription getSubscriptionFromRS(String prefix, ResultSet rs) throws SQLException {
        return new IpResourceSubscription()
                .setId(rs.getInt(prefix + "id"))
                .setIpResourseId(rs.getInt(prefix + "ipResourceId"))
                .setAddressFrom(rs.getBytes(prefix + "addressFrom"))
                .setAddressTo(rs.getBytes(prefix + "addressTo"))
                .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate(prefix + "dateFrom")))
                .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate(prefix + "dateTo")))
                .setSubscriberId(rs.getInt(prefix + "subscriberId"))
                .setSubscriberTitle(rs.getString(prefix + "subscriberTitle"))
                ;
    }

    /**
     * Returns subscriptions of one resource whose period overlaps [dateFrom, dateTo], ordered by
     * addressFrom. Each bound is passed twice: the "? IS NULL" copy turns that side of the test
     * off when the bound is null, and a null dateFrom or dateTo column counts as open. Example:
     * for 10–20 Jan, a row starting 15 Jan with no end is returned, while one ending 9 Jan fails
     * dateTo>=10 Jan.
     */
    public List<IpResourceSubscription> list(int ipResourceId, Date dateFrom, Date dateTo) throws SQLException {
        java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
        java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);
        return list(
                "ipResourceId=? AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                , "addressFrom"
                , new Object[] {ipResourceId, sqlDateFrom, sqlDateFrom, sqlDateTo, sqlDateTo}
                );
    }

    /**
     * Uses the same overlap filter as list, but reads only id and the two address bounds into
     * runtime objects instead of running the full mapper. Parameter order must match the five
     * placeholders: resource id, then dateFrom twice, then dateTo twice.
     */
    public List<IpResourceSubscriptionRuntime> listRuntime(int ipResourceId, Date dateFrom, Date dateTo) throws SQLException {
        final String query =
                "SELECT id, addressFrom, addressTo FROM " +  tableName
                + " WHERE ipResourceId=? "
                + " AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) "
                + " AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                + " ORDER BY addressFrom";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            List<IpResourceSubscriptionRuntime> result = new ArrayList<IpResourceSubscriptionRuntime>(100);
            java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);
            ps.setInt(1, ipResourceId);
            ps.setDate(2, dateFromSql);
            ps.setDate(3, dateFromSql);
            ps.setDate(4, dateToSql);
            ps.setDate(5, dateToSql);
            try (ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    IpResourceSubscriptionRuntime runtime = new IpResourceSubscriptionRuntime(rs.getInt(1), rs.getBytes(2), rs.getBytes(3));
                    result.add(runtime); 
                }
            }
            return result;
        }
        
    }

    /**
     * Paged variant of list with the same condition and ordering; the page goes to the base class,
     * which returns a Result.
     */
    public Result<IpResourceSubscription> list(int ipResourceId, Date dateFrom, Date dateTo, Page page) throws SQLException {
        java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
        java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);
        return list(page, 
                "ipResourceId=? AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?) AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?)"
                , "addressFrom"
                , new Object[] {ipResourceId, sqlDateFrom, sqlDateFrom, sqlDateTo, sqlDateTo}
                );
    }

    @Override
    protected void updateImpl(IpResourceSubscription ipResourceSubscription) throws SQLException {
        // Values are bound in exactly the order of this SET list; index ends at 8, one past the
        // last SET placeholder, and is handed to executeUpdate with the statement from
        // prepareStatement.
        String querySet = "ipResourceId=?, addressFrom=?, addressTo=?, dateFrom=?, dateTo=?, subscriberId=?, subscriberTitle=?";

        try (PreparedStatement ps = prepareStatement(ipResourceSubscription, querySet)) {
            int index = 1;
            ps.setInt(index++, ipResourceSubscription.getIpResourseId());
            ps.setBlob(index++, new ByteArrayInputStream(ipResourceSubscription.getAddressFrom()));
            ps.setBlob(index++, new ByteArrayInputStream(ipResourceSubscription.getAddressTo()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(ipResourceSubscription.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(ipResourceSubscription.getDateTo()));
            ps.setInt(index++, ipResourceSubscription.getSubscriberId());
            ps.setString(index++, ipResourceSubscription.getSubscriberTitle());
            executeUpdate(ipResourceSubscription, index, ps);
        }
    }

    /**
     * Удаляет все подключения для указанного подписчика
     * @param subscriberId ид подписчика
     * @return количество удалённых записей
     * @throws BGException
     */
    public int deleteBySubsciberId(int subscriberId) throws BGException {
        try {
            // Any failure, checked or unchecked, is wrapped in BGException, so callers see a
            // single exception type.
            return delete("subscriberId=?", new Object[] {subscriberId});
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Возвращает данные о подключении адресного ресурса к подписчику
     * @param subscriberId ид подписчика
     * @return Данные о подключении адресного ресурса к подписчику или <code>null</code>
     * @throws SQLException
     */
    public IpResourceSubscription findSubscribed(int subscriberId) throws SQLException {
        // Looks up by subscriber only, with no date or address filter.
        return get("subscriberId=?", new Object[] { subscriberId });
    }

    /**
     * Поиск адреса в указанных диапазонах и указанной адресацией для подключении
     * @param ipResourceCategoryIds список ид категорий
     * @param ipResourceId ид диапазона
     * @param addressFrom адрес от или <code>null</code>
     * @param addressTo адрес до или <code>null</code>
     * @param dateFrom дата от или <code>null</code>
     * @param dateTo дата до или <code>null</code>
     * @param subscriberId ид подписчика или 0
     * @return массив найденной записи диапазона и данные подключения диапазона
     * @throws SQLException
     * @throws BGRuntimeException если есть пересечение и адрес принадлежит другому подписчику
     */

    public Object[] findFree(Collection<Integer> ipResourceCategoryIds, int ipResourceId, byte[] addressFrom, byte[] addressTo,
            Date dateFrom, Date dateTo, int subscriberId) throws SQLException {

        // Delegates with free=true, so find treats any overlapping subscription of another
        // subscriber as a conflict and may throw.
        return find(ipResourceCategoryIds, ipResourceId, addressFrom, addressTo, dateFrom, dateTo, subscriberId, true);
    }

    /**
     * Поиск адреса в указанных диапазонах и указанной адресацией среди подключений
     * @param ipResourceCategoryIds список ид категорий
     * @param ipResourceId ид диапазона
     * @param addressFrom адрес от или <code>null</code>
     * @param addressTo адрес до или <code>null</code>
     * @param dateFrom дата от или <code>null</code>
     * @param dateTo дата до или <code>null</code>
     * @param subscriberId ид подписчика или 0
     * @return массив найденной записи диапазона и данные подключения диапазона
     * @throws SQLException
     */
    public Object[] findSubscribed(Set<Integer> ipResourceCategoryIds, int ipResourceId, byte[] addressFrom, byte[] addressTo,
            Date dateFrom, Date dateTo, int subscriberId) throws SQLException {

        // Delegates with free=false, so find matches subscriptions by exact address bounds and,
        // when subscriberId is positive, by subscriber.
        return find(ipResourceCategoryIds, ipResourceId, addressFrom, addressTo, dateFrom, dateTo, subscriberId, false);
    }

    /**
     * Builds one query that LEFT JOINs each candidate resource of this module with its
     * subscriptions active in the window, then walks the rows grouped by resource. A resource is
     * kept only if each joined subscription belongs to subscriberId, and a kept resource comes
     * back as {resource, first own subscription or null}. Returns null when nothing qualifies,
     * except in free mode, where a recorded conflict raises BGRuntimeException.
     */
    private Object[] find(Collection<Integer> ipResourceCategoryIds, int ipResourceId, byte[] addressFrom, byte[] addressTo,
            Date dateFrom, Date dateTo, int subscriberId, boolean free) throws SQLException {

        StringBuilder sb = new StringBuilder(100);
        sb.append("SELECT resource.*, subscription.* ");
        sb.append("FROM inv_ip_resource_"+moduleId+" as resource ");
        sb.append("LEFT JOIN ").append(tableName).append(" as subscription ");
        sb.append(" ON subscription.ipResourceId=resource.id");
        // Subscription period filter inside the join: placeholders 1 and 2 take dateTo and
        // placeholder 3 takes dateFrom. The dateTo side has no "? IS NULL" escape, so with a null
        // dateFrom only subscriptions without an end date join.
        sb.append(" AND (subscription.dateFrom IS NULL OR ? IS NULL OR subscription.dateFrom<=?) AND (subscription.dateTo IS NULL OR subscription.dateTo>=?)");
        if (free) {
            // Free mode joins subscriptions that overlap the requested range: placeholder 4 gets
            // addressTo and 5 gets addressFrom, so a row joins when it starts at or before the
            // requested end and ends at or after the requested start. A null bound COALESCEs to
            // the column itself and passes. Example: requested 5–9 against existing 8–20 gives
            // 8<=9 and 20>=5, an overlap.
            sb.append(" AND (subscription.addressFrom IS NULL OR subscription.addressFrom<=COALESCE(?, subscription.addressFrom)) AND (subscription.addressTo IS NULL OR subscription.addressTo>=COALESCE(?, subscription.addressTo))");
        } else {
            // Subscribed mode requires exact bounds instead: placeholder 4 is addressFrom and 5 is
            // addressTo, and a null bound matches any non-null column value.
            sb.append(" AND (subscription.addressFrom=COALESCE(?, subscription.addressFrom)) AND (subscription.addressTo=COALESCE(?, subscription.addressTo))");
        }
        // A constant true condition so each optional filter below can start with AND.
        sb.append(" WHERE 1=1");
        if (ipResourceCategoryIds!=null && ipResourceCategoryIds.size()>0) {
            sb.append(" AND resource.categoryId IN (").append(Utils.toString(ipResourceCategoryIds)).append(")");
        }
        // This filter sits in WHERE rather than in the join, so in subscribed mode a resource
        // without a joined subscription of this subscriber is dropped entirely.
        if (!free && subscriberId>0) {
            sb.append(" AND subscription.subscriberId=").append(subscriberId);
        }
        if (ipResourceId>0) {
            sb.append(" AND resource.id=").append(ipResourceId);
        }
        // Resource filter: placeholder 6 (dateFrom) is checked against the resource start, 7 and 8
        // (dateTo) against its end, and 9 and 10 require the resource range to contain the
        // requested range. A resource with an end date qualifies only when dateTo is given and the
        // resource lasts at least until then. With a null dateFrom, only resources without a start
        // date pass.
        sb.append(" AND (resource.dateFrom IS NULL OR resource.dateFrom<=?) AND (resource.dateTo IS NULL OR (? IS NOT NULL AND resource.dateTo>=?)) AND (resource.addressFrom IS NULL OR resource.addressFrom<=COALESCE(?, resource.addressFrom)) AND (resource.addressTo IS NULL OR resource.addressTo>=COALESCE(?, resource.addressTo))");

        // Ordering by resource id keeps each resource's rows consecutive, which the skip logic in
        // the loop below depends on.
        sb.append(" ORDER BY resource.id");

        try (PreparedStatement ps = con.prepareStatement(sb.toString());) {
            java.sql.Date dateFromSql = TimeUtils.convertDateToSqlDate(dateFrom);
            java.sql.Date dateToSql = TimeUtils.convertDateToSqlDate(dateTo);

            // Parameters follow the placeholder order in the SQL text, not the order of the method
            // arguments; changing the clauses above means re-checking every index here.
            ps.setDate(1, dateToSql);
            ps.setDate(2, dateToSql);
            ps.setDate(3, dateFromSql);
            // Free mode swaps the bounds for the overlap test, while subscribed mode compares like
            // with like.
            if (free) {
                setAddress(ps, 4, addressTo);
                setAddress(ps, 5, addressFrom);
            } else {
                setAddress(ps, 4, addressFrom);
                setAddress(ps, 5, addressTo);
            }
            ps.setDate(6, dateFromSql);
            ps.setDate(7, dateToSql);
            ps.setDate(8, dateToSql);
            setAddress(ps, 9, addressFrom);
            setAddress(ps, 10, addressTo);

            // currentIpResourceId and skip track the resource whose rows are being read; skip is
            // set once that resource is rejected, so its remaining rows are ignored.
            int currentIpResourceId = -1;
            boolean skip = false;
            IpResourceDao ipResourceDao = new IpResourceDao(con, moduleId);
            Map<IpResource, List<IpResourceSubscription>> map = new HashMap<IpResource, List<IpResourceSubscription>>();
            String conflictsubscriberTitle = null;
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    int oldIpResourceId = rs.getInt("resource.id");
                    if (currentIpResourceId != oldIpResourceId) {
                        skip = false;
                        currentIpResourceId = oldIpResourceId;
                    } else if (skip) {
                        continue;
                    }

                    // The IpResourceDao mapper reads the resource columns using the "resource."
                    // prefix.
                    IpResource resource = ipResourceDao.getIpResourceFromRS("resource.", rs);
                    // IpResource equals by id, so the lookup finds the list put on the resource's
                    // first row.
                    List<IpResourceSubscription> list = map.get(resource);
                    if (list == null) {
                        map.put(resource, list = new ArrayList<IpResourceSubscription>());
                    }

                    // getInt returns 0 for SQL NULL, so a zero id marks a resource row with no
                    // joined subscription; such a resource stays in the map with an empty list.
                    if (rs.getInt("subscription.id")!=0) {
                        // A subscription of the requested subscriber is kept. Any other
                        // subscriber's subscription rejects the whole resource, removing it even
                        // if earlier rows added it, and records that subscriber's title for the
                        // error below. In free mode with subscriberId 0, every joined subscription
                        // with a non-zero subscriber counts as a conflict.
                        if (subscriberId==rs.getInt("subscription.subscriberId")) {
                            list.add(getSubscriptionFromRS("subscription.", rs));
                        } else {
                            conflictsubscriberTitle = rs.getString("subscription.subscriberTitle");
                            map.remove(resource);
                            skip = true;
                        }
                    }
                }
            }

            // Only the first entry in HashMap iteration order is returned; that order does not
            // follow the ORDER BY, so with several qualifying resources any of them may come back.
            Iterator<Map.Entry<IpResource, List<IpResourceSubscription>>> iterator = map.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<IpResource, List<IpResourceSubscription>> e = iterator.next();
                List<IpResourceSubscription> list = e.getValue();
                // The second element is the first of this subscriber's matching subscriptions, or
                // null when the resource has none in the window.
                return new Object[] {e.getKey(), (list.size()>0 ? list.get(0) : null)};
            } else if (free && conflictsubscriberTitle!=null) {
                throw new BGRuntimeException("Данный диапазон ip пересекается с подписчиком: "+conflictsubscriberTitle);
            }
        }
        return null;
    }

    /**
     * Binds a typed SQL NULL for a missing address so COALESCE in the query falls back to the
     * column value; otherwise it streams the bytes as a blob.
     */
    private static void setAddress(PreparedStatement ps, int index, byte[] address) throws SQLException {
        if (address == null) {
            ps.setNull(index, Types.BLOB);
        } else {
            ps.setBlob(index, new ByteArrayInputStream(address));
        }
    }

    /**
     * Static mapper for rows whose subscription columns carry the "subscription." label prefix. It
     * reads the same fields as getSubscriptionFromRS(prefix, rs) but needs no DAO instance.
     */
    protected static IpResourceSubscription getSubscriptionFromRS(ResultSet rs)
            throws SQLException
    {
        return new IpResourceSubscription()
                .setId(rs.getInt("subscription.id"))
                .setIpResourseId(rs.getInt("subscription.ipResourceId"))
                .setAddressFrom(rs.getBytes("subscription.addressFrom"))
                .setAddressTo(rs.getBytes("subscription.addressTo"))
                .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("subscription.dateFrom")))
                .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("subscription.dateTo")))
                .setSubscriberId(rs.getInt("subscription.subscriberId"))
                .setSubscriberTitle(rs.getString("subscription.subscriberTitle"))
                ;
    }
}
