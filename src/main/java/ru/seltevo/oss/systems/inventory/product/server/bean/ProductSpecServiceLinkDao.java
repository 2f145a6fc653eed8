/*
 * Reads and replaces the service specs attached to a product spec; each link can be bounded by
 * dateFrom and dateTo. list builds its query with or without a date condition and binds the date
 * only when that condition is present. update removes all links of the spec and then inserts the
 * given ones. Both methods run on the caller's Connection and turn SQLException into BGException.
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
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

/**
 * Услуги спецификаций продуктов (таблица inv_product_spec_service_link).
 */
public class ProductSpecServiceLinkDao extends AbstractDaoConstant {
    public ProductSpecServiceLinkDao(Connection con, int moduleId) {
        super(con, "inv_product_spec_service_link", moduleId);
    }

    /**
     * Услуги спецификации, действующие на дату date (null - все), по началу.
     */
    public List<ProductSpecServiceLink> list(int productSpecId, Date date) throws BGException {
        List<ProductSpecServiceLink> result = new ArrayList<>();
        // With a date, a link matches when the date lies within [dateFrom, dateTo], both ends
        // inclusive, and a NULL bound is open, so a link ending on that date still counts.
        // Ordering by dateFrom and then serviceSpecId fixes ties.
        String query = "SELECT * FROM " + tableName + " WHERE productSpecId=?"
                + (date != null ? " AND (dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR dateTo>=?)" : "")
                + " ORDER BY dateFrom, serviceSpecId";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, productSpecId);
            // Parameters 2 and 3 exist only in the dated query, so binding them for a null date
            // would fail.
            if (date != null) {
                ps.setDate(2, TimeUtils.convertDateToSqlDate(date));
                ps.setDate(3, TimeUtils.convertDateToSqlDate(date));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new ProductSpecServiceLink()
                            .setProductSpecId(rs.getInt("productSpecId"))
                            .setServiceSpecId(rs.getInt("serviceSpecId"))
                            .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("dateFrom")))
                            .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("dateTo"))));
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Заменяет услуги спецификации списком linkList.
     */
    public void update(int productSpecId, List<ProductSpecServiceLink> linkList) throws BGException {
        try {
            // All current links are deleted first, so rows missing from linkList disappear. An
            // empty or null list just clears the spec.
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + tableName + " WHERE productSpecId=?")) {
                ps.setInt(1, productSpecId);
                ps.executeUpdate();
            }
            String query = "INSERT INTO " + tableName + " SET productSpecId=?, serviceSpecId=?, dateFrom=?, dateTo=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                // A null list is treated as empty. One statement is reused, with its parameters
                // overwritten for each link.
                for (ProductSpecServiceLink link : linkList != null ? linkList : List.<ProductSpecServiceLink>of()) {
                    // The caller's link objects are changed in place so they carry the spec id
                    // they were saved under.
                    link.setProductSpecId(productSpecId);
                    ps.setInt(1, productSpecId);
                    ps.setInt(2, link.getServiceSpecId());
                    ps.setDate(3, TimeUtils.convertDateToSqlDate(link.getDateFrom()));
                    ps.setDate(4, TimeUtils.convertDateToSqlDate(link.getDateTo()));
                    ps.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }
}
