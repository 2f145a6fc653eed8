/*
 * Reads, writes and deletes key/value settings in address_config, where each row belongs to one
 * record of an address table, named by table_id and record_id. The readers log failures instead of
 * throwing, so a failed read looks like an empty or partial result. updateAddressParams rethrows
 * errors as BGException. Every deletion goes through deleteExctraAddressParams.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

public class ParameterDao extends AbstractDaoConstant {

    public ParameterDao(Connection con) {
        super(con);
    }

    /**
     * Builds one query for several table/record pairs. The seed "WHERE false" lets each pair be
     * appended as " OR (...)" and yields no rows when the count is zero. With a count of 2 the
     * clause becomes "false OR (table_id=? AND record_id=?) OR (table_id=? AND record_id=?)",
     * bound as parameters 1 to 4 in the map's order. Result keys are table_id, a dot and key, so
     * key "k" of an address_street row comes back as "address_street.k", and the same key in
     * different tables doesn't collide.
     */
    public Map<String, String> getAddressParams(ParameterIds parameterIds) {
        Map<String, String> map = new HashMap<>();
        String query = "SELECT * FROM address_config WHERE false" + " OR (table_id=? AND record_id=?)".repeat(parameterIds.getCount());
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            for (Map.Entry<String, Integer> entry : parameterIds.getIds().entrySet()) {
                // Each entry fills two placeholders, so the index moves by two per table id.
                ps.setString(index++, entry.getKey());
                ps.setInt(index++, entry.getValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    map.put(rs.getString("table_id") + "." + rs.getString("key"), rs.getString("value"));
                }
            }
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
        return map;
    }

    /**
     * Returns the bare keys of one record, without the table prefix that the multi-record form
     * adds.
     */
    public Map<String, String> getAddressParams(String tableId, int recordId) {
        Map<String, String> map = new HashMap<>();
        String query = "SELECT * FROM address_config WHERE table_id=? AND record_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, tableId);
            ps.setInt(2, recordId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    map.put(rs.getString("key"), rs.getString("value"));
                }
            }
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
        return map;
    }

    /**
     * Every matching row overwrites result, so the last row read wins; null means there was no row
     * or the read failed.
     */
    public String getAddressParam(String tableId, int recordId, String key) {
        String result = null;
        String sql = "SELECT * FROM address_config WHERE table_id=? AND record_id=? AND address_config.key=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tableId);
            ps.setInt(2, recordId);
            ps.setString(3, key);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("value");
                }
            }
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
        return result;
    }

    /**
     * Replaces one key by deleting any existing row and then inserting the new value. A value that
     * Utils.notEmptyString rejects leaves the key deleted, which is how a parameter is cleared.
     */
    public void updateAddressParams(String tableId, int recordId, String key, String value) throws BGException {
        String queryDelete = "DELETE FROM address_config WHERE table_id=? AND record_id=? AND `key`=? ";
        String queryInsert = "INSERT INTO address_config SET table_id=?, value=?, record_id=?, `key`=?";

        try (PreparedStatement psDelete = con.prepareStatement(queryDelete); PreparedStatement psUpdate = con.prepareStatement(queryInsert)) {
            psDelete.setString(1, tableId);
            psDelete.setInt(2, recordId);
            psDelete.setString(3, key);
            psDelete.executeUpdate();

            if (Utils.notEmptyString(value)) {
                psUpdate.setString(1, tableId);
                psUpdate.setString(2, value);
                psUpdate.setInt(3, recordId);
                psUpdate.setString(4, key);
                psUpdate.executeUpdate();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * For address_city, this first collects the ids of the streets, areas and quarters with that
     * cityid and deletes their parameters. Any other table id deletes only the given record's
     * parameters. Errors are logged, so a cascade can stop partway.
     */
    public void deleteAddressParams(String tableId, int recordId) {
        try {
            String sql = null;
            List<Integer> streetIdList = new ArrayList<>();
            List<Integer> areaIdList = new ArrayList<>();
            List<Integer> quarterIdList = new ArrayList<>();
            if (tableId.equals("address_city")) {
                sql = "SELECT * FROM address_street WHERE cityid=?";
                PreparedStatement streetPS = con.prepareStatement(sql);
                streetPS.setInt(1, recordId);
                ResultSet rs = streetPS.executeQuery();
                while (rs.next())
                    streetIdList.add(rs.getInt("id"));

                sql = "SELECT * FROM address_area WHERE cityid=?";
                PreparedStatement areaPS = con.prepareStatement(sql);
                areaPS.setInt(1, recordId);
                rs = areaPS.executeQuery();
                while (rs.next())
                    areaIdList.add(rs.getInt("id"));

                sql = "SELECT * FROM address_quarter WHERE cityid=?";
                PreparedStatement quarterPS = con.prepareStatement(sql);
                quarterPS.setInt(1, recordId);
                rs = quarterPS.executeQuery();
                while (rs.next())
                    quarterIdList.add(rs.getInt("id"));

                rs.close();
                streetPS.close();
                areaPS.close();
                quarterPS.close();

                if (areaIdList.size() > 0) {
                    deleteExctraAddressParams("address_area", areaIdList, null);
                }

                if (streetIdList.size() > 0) {
                    deleteExctraAddressParams("address_street", streetIdList, null);
                }

                if (quarterIdList.size() > 0) {
                    deleteExctraAddressParams("address_quarter", quarterIdList, null);
                }
            }

            // Runs for every table id, including address_city after its children.
            deleteExctraAddressParams(tableId, Arrays.asList(recordId), null);
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
    }

    /**
     * Deletes every key of the listed records when key is null, or only that key otherwise. A null
     * or empty id list returns before any SQL is built. Utils.toString writes the record ids into
     * the IN list, so only the table id and the key are bound parameters.
     */
    public void deleteExctraAddressParams(String tableId, List<Integer> recordIds, String key) {
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }

        String sql = "DELETE FROM address_config WHERE table_id=?" + (key == null ? "" : " AND `key`=?") + " AND record_id IN (" + Utils.toString(recordIds) + ")";
        try (PreparedStatement psDelete = con.prepareStatement(sql)) {
            psDelete.setString(1, tableId);
            // The key placeholder exists only when key is non-null, so parameter 2 is bound only
            // then.
            if (key != null)
                psDelete.setString(2, key);
            psDelete.executeUpdate();
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
    }
}
