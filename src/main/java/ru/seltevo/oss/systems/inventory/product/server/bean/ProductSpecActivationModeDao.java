/*
 * Maps activation modes, which carry only an id and a title, to and from their table. It also
 * reads which modes a product spec uses over time from the companion _link table. getFromRS is
 * shared by the plain lookups and by the spec lookup, which then adds the link's dateFrom and
 * dateTo to each mode. Saves go through the inherited update path and write only the title.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

/**
 * Режимы активации продуктов (таблица inv_product_spec_activation_mode) и их периоды в
 * спецификациях продуктов (таблица inv_product_spec_activation_mode_link).
 */
public class ProductSpecActivationModeDao extends AbstractIdDao<ProductSpecActivationMode> {
    /**
     * moduleId goes to the base DAO along with the table name. The link table name below is built
     * from the inherited tableName, so both tables follow the same naming.
     */
    public ProductSpecActivationModeDao(Connection con, int moduleId) {
        super(con, "inv_product_spec_activation_mode", moduleId);
    }

    @Override
    protected ProductSpecActivationMode getFromRS(ResultSet rs) throws SQLException {
        return new ProductSpecActivationMode()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"));
    }

    @Override
    protected void updateImpl(ProductSpecActivationMode mode) throws SQLException {
        // title is parameter 1.
        try (PreparedStatement ps = prepareStatement(mode, "title=?")) {
            ps.setString(1, mode.getTitle());
            // 2 is the next free position and is passed with the entity to the inherited
            // executeUpdate.
            executeUpdate(mode, 2, ps);
        }
    }

    /**
     * Все режимы по коду.
     */
    public List<ProductSpecActivationMode> list() throws SQLException {
        // A null condition applies no filter, so every mode is returned, ordered by id.
        return list(null, "id");
    }

    /**
     * Режимы с кодами ids (неизвестные коды пропускаются).
     */
    public List<ProductSpecActivationMode> list(List<Integer> ids) throws SQLException {
        // The empty case must return early: with zero ids the placeholder string would be empty,
        // and substring(1) would throw.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // For three ids, ",?".repeat(3) gives ",?,?,?" and substring(1) gives "?,?,?", one
        // placeholder per id bound in list order. A duplicate id only repeats a value inside IN.
        return list("id IN (" + ",?".repeat(ids.size()).substring(1) + ")", "id", ids.toArray());
    }

    /**
     * Режимы спецификации продукта с периодами, когда они в ней действуют, по началу периода.
     */
    public List<ProductSpecActivationMode> list(int productSpecId) throws SQLException {
        List<ProductSpecActivationMode> result = new ArrayList<>();
        // Only mode columns and the two link dates are selected, so getFromRS reads an unambiguous
        // id and title. A mode linked several times yields one entry per link, each with its own
        // dates.
        String query = "SELECT mode.*, link.dateFrom, link.dateTo FROM " + tableName + "_link AS link"
                + " INNER JOIN " + tableName + " AS mode ON mode.id=link.modeId"
                + " WHERE link.productSpecId=? ORDER BY link.dateFrom, mode.id";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, productSpecId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row builds a fresh mode object, so entries for the same mode never
                    // share their dates.
                    result.add(getFromRS(rs)
                            .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("dateFrom")))
                            .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("dateTo"))));
                }
            }
        }
        return result;
    }
}
