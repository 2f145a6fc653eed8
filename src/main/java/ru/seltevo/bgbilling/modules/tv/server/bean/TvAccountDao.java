/*
 * Reads single TV accounts by id. The table name comes from the AbstractDaoConstant base, which is
 * given the prefix tv_account and the module id. Any SQLException passes to the caller.
 */
package ru.seltevo.bgbilling.modules.tv.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.modules.tv.common.bean.TvAccount;

/**
 * Аккаунты ТВ модуля (таблица tv_account_модуль).
 */
public class TvAccountDao extends AbstractDaoConstant {
    public TvAccountDao(Connection con, int moduleId) {
        super(con, "tv_account", moduleId);
    }

    /**
     * Аккаунт с кодом id или null.
     */
    public TvAccount get(int id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT id, deviceId FROM " + tableName + " WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                // TvAccount does not override setId, so the id is set in its own statement outside
                // the setter chain.
                TvAccount result = new TvAccount().setDeviceId(rs.getInt("deviceId"));
                result.setId(rs.getInt("id"));
                return result;
            }
        }
    }
}
