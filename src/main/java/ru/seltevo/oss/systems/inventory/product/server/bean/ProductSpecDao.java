/*
 * Maps rows of the inv_product_spec table to ProductSpec beans, writes them back, lists them with
 * filters, and keeps their parent/sort tree in order. Reading a row first collects activation mode
 * ids and date ranges, either from the JSON data column or from ProductSpecActivationModeDao. It
 * then loads those modes in one batch and gives each a clone carrying its own dates. Moving and
 * reordering rewrite parentId and then renumber sort among siblings. Deletion asks ProductDao to
 * check the spec before the base class removes the row.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

public class ProductSpecDao
        extends AbstractEntityDao<ProductSpec>
        implements Directory<ProductSpec>
{
    /**
     * Built on the same connection and moduleId as this DAO; it is used only while reading rows.
     */
    private final ProductSpecActivationModeDao activationModeDao;

    public ProductSpecDao(final Connection con, int moduleId)
    {
        // The user id defaults to 0.
        this(con, moduleId, 0);
    }

    public ProductSpecDao(final Connection con)
    {
        // Both module id and user id default to 0.
        this(con, 0, 0);
    }

    public ProductSpecDao(final Connection con, int moduleId, int userId)
    {
        // The base class keeps the table name, and every query below builds on it as tableName.
        super(con, "inv_product_spec", null, moduleId, userId);
        activationModeDao = new ProductSpecActivationModeDao(con, moduleId);
    }

    @Override
    protected ProductSpec getFromRSImpl(ResultSet rs)
            throws SQLException, BGException
    {
        int id = rs.getInt("id");

        String data = rs.getString("data");
        // An empty string becomes an empty object so that JSONObject can parse it. The column is
        // expected to be non-null.
        data = data.isEmpty() ? "{}" : data;
        JSONObject json = new JSONObject(data);

        List<ProductSpecActivationModeData> modes = new ArrayList<>();

        // The JSON array takes precedence; stored mode rows are read only when the key is absent
        // or is not an array.
        JSONArray activationModes = json.optJSONArray("activationModes");
        if (activationModes != null) {
            for (int i = 0; i < activationModes.length(); i++) {
                JSONObject modeJson = activationModes.getJSONObject(i);

                ProductSpecActivationModeData modeData = new ProductSpecActivationModeData();
                modeData.modeId = modeJson.optInt("modeId");
                // Dates in the JSON are parsed with the day.month.year pattern shown here.
                modeData.from = TimeUtils.parseDate(modeJson.optString("dateFrom"), "dd.MM.yyyy");
                modeData.to = TimeUtils.parseDate(modeJson.optString("dateTo"), "dd.MM.yyyy");

                modes.add(modeData);
            }
        } else {
            // Fallback source: the activation modes already stored for this spec id.
            activationModeDao.list(id).forEach(m -> {
                ProductSpecActivationModeData modeData = new ProductSpecActivationModeData();
                modeData.modeId = m.getId();
                modeData.from = m.getDateFrom();
                modeData.to = m.getDateTo();

                modes.add(modeData);
            });
        }

        // One lookup covers every collected mode id. The map is keyed by mode id, so a repeated id
        // is stored only once.
        Map<Integer, ProductSpecActivationMode> modeMap = new HashMap<>();
        activationModeDao.list(modes.stream()
                .map(a -> a.modeId)
                .toList()).forEach(a -> {
            modeMap.put(a.getId(), a);
        });

        List<ProductSpecActivationMode> productSpecActivationModes = new ArrayList<>();
        for (ProductSpecActivationModeData modeData : modes) {
            // Entries whose mode id was not found are dropped. A repeated id still yields one
            // result per entry, each with its own dates.
            ProductSpecActivationMode activationMode = modeMap.get(modeData.modeId);
            if (activationMode != null) {
                // Cloning keeps the date changes off the shared map instance, so two entries with
                // the same mode get independent ranges.
                activationMode = activationMode.clone();
                activationMode.setDateFrom(modeData.from);
                activationMode.setDateTo(modeData.to);

                productSpecActivationModes.add(activationMode);
            }
        }

        int moduleId = rs.getInt("moduleId");

        // The entity spec id comes from the module setup for this row's moduleId, not from the row
        // itself, and defaults to 0.
        int productSpecEntitySpecId = Setup.getSetup()
                .getModuleSetup(moduleId)
                .getInt("productSpec.entitySpecId", 0);

        // setData receives the normalised string, so an empty column is stored on the bean as an
        // empty object.
        return new ProductSpec()
                .setId(id)
                .setEntityId(rs.getInt("entityId"))
                .setModuleId(moduleId)
                .setParentId(rs.getInt("parentId"))
                .setPeriodic(rs.getBoolean("periodic"))
                .setTitle(rs.getString("title"))
                .setIdentifier(rs.getString("identifier"))
                .setTariffIds(Utils.toIntegerSet(rs.getString("tariffIds")))
                .setContractLabels(Utils.toIntegerSet(rs.getString("contractLabels")))
                .setComment(rs.getString("comment"))
                .setDescription(rs.getString("description"))
                .setDateFrom(rs.getDate("dateFrom"))
                .setDateTo(rs.getDate("dateTo"))
                .setDepends(Utils.toIntegerSet(rs.getString("depends")))
                .setIncompatible(Utils.toIntegerSet(rs.getString("incompatible")))
                .setHideForCustomer(rs.getBoolean("hideForCustomer"))
                .setHideForContractLabels(Utils.toIntegerSet(rs.getString("hideForContractLabels")))
                .setHideForContractGroupsMode(rs.getInt("hideForContractGroupsMode"))
                .setActivationByCustomer(rs.getBoolean("activationByCustomer"))
                .setDeactivationByCustomer(rs.getBoolean("deactivationByCustomer"))
                .setNotRealtime(rs.getBoolean("notRealtime"))
                .setPriority(rs.getInt("priority"))
                .setSort(rs.getInt("sort"))
                .setData(data)
                .setActivationModeList(productSpecActivationModes)
                .setEntitySpecId(productSpecEntitySpecId)
                .setEntityAttributes(
                    (productSpecEntitySpecId > 0) ? getEntityAttributes(productSpecEntitySpecId, id, false) : null
                );
    }

    @Override
    protected void updateImpl(ProductSpec productSpec)
            throws BGException, SQLException
    {
        // An id of zero or below marks a new row, which becomes an INSERT. Otherwise the existing
        // row is updated.
        final boolean insert = productSpec.getId() <= 0;
        // The sort column is not written here; only reorder and sort change it. The order of these
        // 22 columns must match the parameter bindings below.
        final String querySet = " SET entityId=?, moduleId=?, parentId=?, periodic=?, title=?," +
                " identifier=?, tariffIds=?, contractLabels=?, comment=?, description=?," +
                " dateFrom=?, dateTo=?, depends=?, incompatible=?," +
                " hideForCustomer=?, hideForContractLabels=?, hideForContractGroupsMode=?," +
                " activationByCustomer=?, deactivationByCustomer=?, notRealtime=?," +
                " priority=?, data=?";

        // Generated keys are requested so that an insert can read back the new id.
        final PreparedStatement ps = con.prepareStatement(
                (insert ? "INSERT INTO " : "UPDATE ") + tableName + querySet + (insert ? "" : " WHERE id=?"),
                Statement.RETURN_GENERATED_KEYS);

        int index = 1;

        ps.setInt(index++, productSpec.getEntityId());
        ps.setInt(index++, productSpec.getModuleId());
        ps.setInt(index++, productSpec.getParentId());
        ps.setBoolean(index++, productSpec.isPeriodic());
        ps.setString(index++, productSpec.getTitle());
        ps.setString(index++, productSpec.getIdentifier());
        ps.setString(index++, Utils.toString(productSpec.getTariffIds()));
        ps.setString(index++, Utils.toString(productSpec.getContractLabels()));
        ps.setString(index++, productSpec.getComment());
        ps.setString(index++, productSpec.getDescription());
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(productSpec.getDateFrom()));
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(productSpec.getDateTo()));
        ps.setString(index++, Utils.toString(productSpec.getDepends()));
        ps.setString(index++, Utils.toString(productSpec.getIncompatible()));
        ps.setBoolean(index++, productSpec.isHideForCustomer());
        ps.setString(index++, Utils.toString(productSpec.getHideForContractLabels()));
        ps.setInt(index++, productSpec.getHideForContractGroupsMode());
        ps.setBoolean(index++, productSpec.isActivationByCustomer());
        ps.setBoolean(index++, productSpec.isDeactivationByCustomer());
        ps.setBoolean(index++, productSpec.isNotRealtime());
        ps.setInt(index++, productSpec.getPriority());
        ps.setString(index++, productSpec.getData());
        if (!insert) {
            // After the 22 SET values, the id is bound as parameter 23 for the WHERE clause.
            ps.setInt(index, productSpec.getId());
        }

        ps.executeUpdate();

        if (insert) {
            // The generated id is written into the caller's bean, so the caller sees it after an
            // insert.
            productSpec.setId(ServerUtils.lastInsertId(ps));
        }

        ps.close();
    }

    protected String getQueryById()
    {
        // A constant 0 is selected as entitySpecId. getFromRSImpl never reads that column and
        // takes the value from module setup instead.
        String query = "SELECT d.*, 0 AS entitySpecId FROM " + tableName + " AS d WHERE d.id=?";
        return query;
    }

    @Override
    public ProductSpec getDirectoryItem(final String title)
            throws SQLException
    {
        try {
            // Looks the spec up by exact title. BGException is wrapped in an unchecked exception
            // because this method may only declare SQLException.
            return get("title=?", title);
        } catch (BGException ex) {
            throw new BGRuntimeException(ex);
        }
    }

    /**
     * Each condition is paired with a boolean that turns it off. With moduleId -1, for example,
     * true is bound, so the module test is skipped. The date tests cross over: a spec matches when
     * its range overlaps the requested one, and a null end on either side means open. A request
     * for days 1 to 31 therefore matches a spec starting on day 15 with no end, because 15 <= 31
     * and its dateTo is null. A blank title switches the LIKE test off. Results are ordered by
     * sort, then id.
     */
    public List<ProductSpec> list(int moduleId, java.util.Date dateFrom, java.util.Date dateTo, String title, List<FilterEntityAttr> entityFilter)
            throws BGException
    {
        final java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
        final java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);

        return super.list(true, null, null, null, entityFilter,

                "(?" +
                        " OR moduleId=?)" +
                        " AND (?" +
                        " OR dateFrom IS NULL OR dateFrom<=?)" +
                        " AND (?" +
                        " OR dateTo IS NULL OR ?<=dateTo)" +
                        " AND (?" +
                        " OR " + tableName + ".title LIKE ?)",

                tableName + ".sort, " + tableName + ".id",
                null,

                moduleId < 0, moduleId,
                sqlDateTo == null, sqlDateTo,
                sqlDateFrom == null, sqlDateFrom,
                Utils.isBlankString(title), "%" + title + "%");
    }

    public List<ProductSpec> list(int moduleId)
            throws BGException
    {
        // A moduleId of 0 is not negative, so it filters for rows whose moduleId is 0.
        return list(moduleId, null, null, null, null);
    }

    @Override
    public List<ProductSpec> directoryItems()
            throws Exception
    {
        // A moduleId of -1 switches the module filter off, so every spec is returned.
        return list(-1, null, null, null, null);
    }

    public void move(int newParentId, Set<Integer> children)
            throws BGException
    {
        // Requires a non-negative new parent and at least one child; otherwise
        // BGIllegalArgumentException is thrown.
        if (newParentId >= 0 && children != null && children.size() != 0) {
            try {
                final List<ProductSpec> list = directoryItems();

                for (Integer id : children) {
                    // Builds the tree under each child from the full list. If newParentId lies
                    // inside it, the move would make a node its own ancestor and is refused.
                    ProductSpec child = TreeUtils.tree(list, id);
                    if (TreeUtils.find((Node) child, newParentId) != null) {
                        throw new BGMessageException("Невозможно переместить родительский объект в дочерний.");
                    }
                }

                // The child ids are joined directly into the IN list, so every listed row receives
                // the new parent in one statement.
                final String query = "UPDATE " + tableName + " SET parentId=? WHERE id IN (" + Utils.toString(children) + ")";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    ps.setInt(1, newParentId);
                    ps.executeUpdate();
                }
            } catch (Exception ex) {
                // Every failure is rethrown as BGException, including the refusal message thrown
                // above.
                throw new BGException(ex);
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }

    public ProductSpec getByIdentifier(String identifier)
            throws BGException
    {
        // A moduleId of 0 adds no module condition.
        return getByIdentifier(identifier, 0);
    }

    public ProductSpec getByIdentifier(String identifier, int moduleId)
            throws BGException
    {
        ProductSpec result = null;
        // Left-joins entity so that a spec without an entity row is still returned, with extra
        // entitySpecId and entityTitle columns.
        String query =
                "SELECT " + tableName + ".*, entity.entitySpecId, entity.title as entityTitle" +
                        " FROM " + tableName + " LEFT JOIN entity ON entity.id=" + tableName + ".entityId " +
                        " WHERE " + tableName + ".identifier=?" + (moduleId > 0 ? " AND " + tableName + ".moduleId=?" : "");

        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setString(index++, identifier);
                if (moduleId > 0) {
                    ps.setInt(index++, moduleId);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    // If several rows share the identifier, the last row read wins. If none match,
                    // null is returned.
                    while (rs.next()) {
                        result = getFromRS(rs, true);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        return result;
    }

    @Override
    public int delete(int id)
            throws Exception
    {
        // The check runs before the base delete, so if it throws, nothing is removed. ProductDao
        // is closed afterwards by try-with-resources.
        try (ProductDao productDao = new ProductDao(con)) {
            productDao.checkProductSpecDelete(id);
            return super.delete(id);
        }
    }

    /**
     * Returns false only when the source spec does not exist. A pos of -1 appends the spec at the
     * end of its new siblings.
     */
    public boolean reorder(int srcProductId, int parentProductId, int pos)
            throws BGException
    {
        boolean result = true;
        ProductSpec srcProductSpec = get(srcProductId);
        if (srcProductSpec == null) {
            result = false;
        } else if (srcProductSpec.getParentId() == parentProductId && pos > -1) {
            sort(parentProductId, srcProductId, pos);
        } else {
            try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET `parentId`=? WHERE `id`=?")) {
                ps.setInt(1, parentProductId);
                ps.setInt(2, srcProductId);

                ps.executeUpdate();
            } catch (SQLException ex) {
                throw new BGException(ex);
            }

            // Passing 0 as the source renumbers the old siblings without inserting anything, which
            // closes the gap left by the moved spec.
            sort(srcProductSpec.getParentId(), 0, -1);
            sort(parentProductId, srcProductId, pos);
        }

        return result;
    }

    /**
     * Reads the sibling ids in the current order, leaving out the moved id, then rewrites sort as
     * 0, 1, 2 and so on. After the loop, srcPos equals the number of siblings kept.
     */
    private void sort(int parentDeviceId, int srcDeviceId, int pos)
            throws BGException
    {
        int srcPos = 0;
        final List<Integer> list = new ArrayList<>();

        final String query = "SELECT `id` FROM " + tableName + " WHERE `parentId`=? ORDER BY `sort`, `id`";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, parentDeviceId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    if (srcDeviceId != id) {
                        list.add(id);
                    }
                    // Each row sets srcPos to the current list size, so only its final value
                    // counts.
                    srcPos = list.size();
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        // A source id of 0 means nothing is inserted; the remaining siblings are only compacted.
        if (srcDeviceId > 0) {
            if (pos > -1) {
                // Example: siblings A, B, src, C give the list [A, B, C] and srcPos 3. A pos of 1
                // yields A, src, B, C. A pos of 4 is above 3, so the insert goes at index 3, the
                // end. A pos of 5 or more lies beyond the list and is out of range.
                list.add(pos - (pos > srcPos ? 1 : 0), srcDeviceId);
            } else {
                list.add(srcDeviceId);
            }
        }

        // One UPDATE runs per sibling, assigning a 0-based sort that follows the list order.
        try (PreparedStatement psUpdate = con.prepareStatement("UPDATE " + tableName + " SET `sort`=? WHERE `id`=?")) {
            for (int index = 0; index < list.size(); index++) {
                psUpdate.setInt(1, index);
                psUpdate.setInt(2, list.get(index));
                psUpdate.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public ProductSpec getDirectoryItem(int id)
            throws Exception
    {
        // Plain lookup by id, as the directory interface requires.
        return get(id);
    }

    @Override
    public ProductSpec updateDirectoryItem(ProductSpec k)
            throws Exception
    {
        // Returns the same bean it was given, after update has run on it.
        update(k);
        return k;
    }

    @Override
    public int deleteDirectoryItem(int id)
            throws Exception
    {
        // Passes through the product check in delete.
        return delete(id);
    }

    /**
     * Temporary holder for a mode id and its date range. It is filled from JSON or from stored
     * modes before these are resolved into full activation mode objects.
     */
    class ProductSpecActivationModeData
    {
        int modeId;
        Date from;
        Date to;
    }
}
