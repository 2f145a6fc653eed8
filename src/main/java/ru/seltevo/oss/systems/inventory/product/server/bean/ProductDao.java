/*
 * Reads and writes contract products in inv_product using inherited id-based get, delete and
 * statement helpers. getFromRS maps a row to a Product and updateImpl binds its columns. list
 * builds a dynamic SELECT joined to the specification table, appending each condition and its
 * parameter in matching order. appendFilter holds the conditions that can be reused under another
 * table alias. get, getAndDelete and checkProductSpecDelete wrap SQL errors in BGException, while
 * list and updateImpl let SQLException through.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;

/**
 * Продукты договоров (таблица inv_product).
 */
public class ProductDao extends AbstractIdDao<Product> implements AutoCloseable {
    public ProductDao(Connection con) {
        super(con, "inv_product");
    }

    @Override
    protected Product getFromRS(ResultSet rs) throws SQLException {
        // Does not read specTitle, so it maps rows from queries that lack that column; list sets
        // the title separately.
        return new Product()
                .setId(rs.getInt("id"))
                .setContractId(rs.getInt("contractId"))
                .setAccountId(rs.getInt("accountId"))
                .setProductSpecId(rs.getInt("productSpecId"))
                .setTimeFrom(rs.getTimestamp("timeFrom"))
                .setTimeTo(rs.getTimestamp("timeTo"))
                .setDeviceState(rs.getInt("deviceState"));
    }

    @Override
    protected void updateImpl(Product product) throws SQLException {
        String querySet = "contractId=?, accountId=?, productSpecId=?, timeFrom=?, timeTo=?, deviceState=?";
        try (PreparedStatement ps = prepareStatement(product, querySet)) {
            // querySet and the binds below must stay in the same order. After six binds index is
            // 7, the next free position, and it is handed to executeUpdate.
            int index = 1;
            ps.setInt(index++, product.getContractId());
            ps.setInt(index++, product.getAccountId());
            ps.setInt(index++, product.getProductSpecId());
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(product.getTimeFrom()));
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(product.getTimeTo()));
            ps.setInt(index++, product.getDeviceState());
            executeUpdate(product, index, ps);
        }
    }

    /**
     * Продукт договора или null.
     */
    public Product get(int contractId, int productId) throws BGException {
        try {
            // Matching contractId as well as id means a product id that belongs to another
            // contract yields null.
            return get("contractId=? AND id=?", contractId, productId);
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Продукт договора, прочитанный перед удалением, или null, если его нет.
     */
    public Product getAndDelete(int contractId, int productId) throws BGException {
        Product result = get(contractId, productId);
        // The delete runs only when the product was found in that contract, although delete itself
        // goes by id only.
        if (result != null) {
            try {
                delete(productId);
            } catch (SQLException ex) {
                throw new BGException(ex);
            }
        }
        return result;
    }

    /**
     * Продукты по началу.
     *
     * @param moduleId          модуль спецификаций продуктов, меньше 0 - любой
     * @param contractId        договор, 0 - любой
     * @param accountId         аккаунт, 0 - любой
     * @param kernel            с продуктами спецификаций ядра (модуль 0)
     * @param timeFrom          начало продукта не раньше (null - без условия)
     * @param timeTo            начало продукта не позже (null - без условия)
     * @param intersectTimeFrom продукт действует после (null - без условия)
     * @param intersectTimeTo   продукт действует до (null - без условия)
     * @param nonActive         с отменёнными продуктами (конец не позже начала)
     * @param specTitle         с названием спецификации продукта
     */
    public List<Product> list(int moduleId, int contractId, int accountId, boolean kernel, Date timeFrom, Date timeTo,
                              Date intersectTimeFrom, Date intersectTimeTo, boolean nonActive, boolean specTitle) throws SQLException {
        List<Object> params = new ArrayList<>();
        // WHERE true lets every condition below start with AND, whichever of them are present.
        StringBuilder query = new StringBuilder("SELECT product.*, spec.title AS specTitle FROM ").append(tableName).append(" AS product")
                .append(" LEFT JOIN inv_product_spec AS spec ON spec.id=product.productSpecId WHERE true");
        // Both bounds test the start time, so a product qualifies if its timeFrom lies in
        // [timeFrom, timeTo], inclusive. A product with a null timeFrom drops out whenever either
        // bound is given.
        if (timeFrom != null) {
            query.append(" AND product.timeFrom>=?");
            params.add(TimeUtils.convertDateToTimestamp(timeFrom));
        }
        if (timeTo != null) {
            query.append(" AND product.timeFrom<=?");
            params.add(TimeUtils.convertDateToTimestamp(timeTo));
        }
        // Called after the start bounds, so params keeps the same order as the ? marks added to
        // query.
        appendFilter(query, params, "product", moduleId, contractId, accountId, kernel, intersectTimeFrom, intersectTimeTo, nonActive);
        // id breaks ties between products with the same start, so the order is the same on every
        // call.
        query.append(" ORDER BY product.timeFrom, product.id");

        List<Product> result = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            psSetParams(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Product product = getFromRS(rs);
                    if (specTitle) {
                        product.setProductSpecTitle(rs.getString("specTitle"));
                    }
                    result.add(product);
                }
            }
        }
        return result;
    }

    /**
     * Дописывает к запросу условия на записи с псевдонимом alias (продукты или периоды) и
     * спецификацию с псевдонимом spec, см. {@link #list}, а их параметры - к params.
     */
    static void appendFilter(StringBuilder query, List<Object> params, String alias, int moduleId, int contractId, int accountId,
                             boolean kernel, Date intersectTimeFrom, Date intersectTimeTo, boolean nonActive) {
        if (moduleId >= 0) {
            // A condition on spec.moduleId drops products with no matching specification row,
            // because their spec columns are null after the LEFT JOIN. With moduleId 0 and kernel
            // set, IN (0, 0) is the same as moduleId=0.
            query.append(kernel ? " AND spec.moduleId IN (?, 0)" : " AND spec.moduleId=?");
            params.add(moduleId);
        }
        if (contractId > 0) {
            query.append(" AND ").append(alias).append(".contractId=?");
            params.add(contractId);
        }
        if (accountId > 0) {
            query.append(" AND ").append(alias).append(".accountId=?");
            params.add(accountId);
        }
        // The end is exclusive. A product with timeTo 10:00 fails timeTo>? for an
        // intersectTimeFrom of 10:00, while a null timeTo counts as open-ended.
        if (intersectTimeFrom != null) {
            query.append(" AND (").append(alias).append(".timeTo IS NULL OR ").append(alias).append(".timeTo>?)");
            params.add(TimeUtils.convertDateToTimestamp(intersectTimeFrom));
        }
        if (intersectTimeTo != null) {
            // The start is inclusive, so a product starting exactly at intersectTimeTo is kept.
            query.append(" AND (").append(alias).append(".timeFrom IS NULL OR ").append(alias).append(".timeFrom<=?)");
            params.add(TimeUtils.convertDateToTimestamp(intersectTimeTo));
        }
        // Cancelled products are hidden unless nonActive is set. For example, timeFrom 12:00 with
        // timeTo 12:00 fails timeFrom<timeTo, while a missing bound on either side counts as
        // active.
        if (!nonActive) {
            query.append(" AND (").append(alias).append(".timeTo IS NULL OR ").append(alias).append(".timeFrom IS NULL OR ")
                    .append(alias).append(".timeFrom<").append(alias).append(".timeTo)");
        }
    }

    /**
     * Отказ, если на спецификацию продукта есть продукты.
     */
    public void checkProductSpecDelete(int productSpecId) throws BGException {
        try {
            // One matching product is enough to name in the message. No match lets the deletion go
            // ahead.
            Product product = get("productSpecId=?", productSpecId);
            if (product != null) {
                throw new BGMessageException("Спецификация используется в продукте с ID#" + product.getId() + " договора с ID#"
                        + product.getContractId());
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * DAO работает на соединении вызывающего, закрывать нечего.
     */
    @Override
    public void close() {
    }
}
