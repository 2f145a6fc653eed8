/*
 * Reads and writes product subscription periods in one table through the inherited id-based DAO:
 * getFromRS maps a row to a ProductPeriod, and updateImpl binds its fields for a save, stamping
 * every write with the userId given at construction. Lookups either filter by contract and
 * product, or build a joined query whose conditions come from ProductDao.appendFilter.
 * contractProductPeriodListMap groups the result of that joined query by contract. All work runs
 * on the Connection passed in, which close leaves open, so using this DAO in try-with-resources
 * does not release it.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

/**
 * Периоды абонирования продуктов (таблица inv_product_period); запись отмечает пользователя
 * userId.
 */
public class ProductPeriodDao extends AbstractIdDao<ProductPeriod> implements AutoCloseable {
    /**
     * Written into the userId column on every save by updateImpl. getFromRS never reads it back,
     * so loaded periods don't carry it.
     */
    private final int userId;

    public ProductPeriodDao(Connection con, int userId) {
        super(con, "inv_product_period");
        this.userId = userId;
    }

    @Override
    protected ProductPeriod getFromRS(ResultSet rs) throws SQLException {
        // Times are read with getTimestamp, so a NULL timeFrom or timeTo column becomes null in
        // the bean.
        return new ProductPeriod()
                .setId(rs.getInt("id"))
                .setProductId(rs.getInt("productId"))
                .setProductSpecId(rs.getInt("productSpecId"))
                .setContractId(rs.getInt("contractId"))
                .setAccountId(rs.getInt("accountId"))
                .setTimeFrom(rs.getTimestamp("timeFrom"))
                .setTimeTo(rs.getTimestamp("timeTo"));
    }

    @Override
    protected void updateImpl(ProductPeriod period) throws SQLException {
        String querySet = "productId=?, productSpecId=?, contractId=?, accountId=?, timeFrom=?, timeTo=?, userId=?";
        // The columns in querySet and the setter calls below must match one for one, because
        // values are bound by position.
        try (PreparedStatement ps = prepareStatement(period, querySet)) {
            int index = 1;
            ps.setInt(index++, period.getProductId());
            ps.setInt(index++, period.getProductSpecId());
            ps.setInt(index++, period.getContractId());
            ps.setInt(index++, period.getAccountId());
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getTimeFrom()));
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getTimeTo()));
            ps.setInt(index++, userId);
            // index is 8 at this point, one past the seven bound values, and is passed with the
            // entity to the inherited executeUpdate.
            executeUpdate(period, index, ps);
        }
    }

    /**
     * Периоды продукта договора по началу.
     */
    public List<ProductPeriod> list(int contractId, int productId) throws BGException {
        try {
            // Ordering by timeFrom and then id keeps periods with equal starts in a stable order.
            // An SQLException is wrapped in BGException for callers of this overload.
            return list("contractId=? AND productId=?", "timeFrom, id", contractId, productId);
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Периоды по началу.
     *
     * @param moduleId          модуль спецификаций продуктов, меньше 0 - любой
     * @param contractId        договор, 0 - любой
     * @param accountId         аккаунт, 0 - любой
     * @param kernel            с периодами продуктов спецификаций ядра (модуль 0)
     * @param intersectTimeFrom период действует после (null - без условия)
     * @param intersectTimeTo   период действует до (null - без условия)
     * @param nonActive         с отменёнными периодами (конец не позже начала)
     */
    public List<ProductPeriod> list(int moduleId, int contractId, int accountId, boolean kernel, Date intersectTimeFrom,
                                    Date intersectTimeTo, boolean nonActive) throws BGException {
        List<Object> params = new ArrayList<>();
        // Only period columns are selected. The left join keeps periods whose productSpecId has no
        // spec row and makes spec columns available to the appended conditions, and WHERE true
        // lets further conditions follow it.
        StringBuilder query = new StringBuilder("SELECT period.* FROM ").append(tableName).append(" AS period")
                .append(" LEFT JOIN inv_product_spec AS spec ON spec.id=period.productSpecId WHERE true");
        // query and params are passed together so the added conditions and their values stay in
        // the same order. "period" is the alias used in the FROM clause above.
        ProductDao.appendFilter(query, params, "period", moduleId, contractId, accountId, kernel, intersectTimeFrom, intersectTimeTo, nonActive);
        query.append(" ORDER BY period.timeFrom, period.id");

        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            // params.toArray() is bound positionally, so its order must follow the placeholders
            // appended to query.
            psSetParams(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                return getListFromRS(rs);
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Периоды абонирования каждого договора, действующие после date, по началу.
     */
    public Map<Integer, List<ProductPeriod>> contractProductPeriodListMap(Date date) throws BGException {
        Map<Integer, List<ProductPeriod>> result = new HashMap<>();
        // Passes module -1 and contract and account 0 for no restriction on each, includes kernel
        // periods, uses date as the lower bound with no upper bound, and leaves out cancelled
        // periods.
        for (ProductPeriod period : list(-1, 0, 0, true, date, null, false)) {
            // computeIfAbsent creates a contract's list the first time the contract appears.
            // Because the query is sorted by timeFrom and id, each list keeps that order, while
            // the order of contracts in the HashMap is unspecified.
            result.computeIfAbsent(period.getContractId(), k -> new ArrayList<>()).add(period);
        }
        // A contract with no matching period gets no key at all, not an empty list.
        return result;
    }

    /**
     * Сохраняет период.
     *
     * @return период до изменения, для нового - null
     */
    public ProductPeriod getAndUpdate(ProductPeriod period) throws SQLException {
        // The stored copy is read before update so it reflects the old state. An id of 0 or below
        // counts as a new period and yields null without a query.
        ProductPeriod result = period.getId() > 0 ? get(period.getId()) : null;
        update(period);
        return result;
    }

    /**
     * Removes every period of the product within that contract and returns the number of rows
     * deleted, 0 when none match.
     */
    public int deleteByProductId(int contractId, int productId) throws SQLException {
        return delete("contractId=? AND productId=?", contractId, productId);
    }

    /**
     * DAO работает на соединении вызывающего, закрывать нечего.
     */
    @Override
    public void close() {
    }
}
