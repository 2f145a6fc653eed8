package ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Разрешение автоплатежа модуля для договора (таблица contract_autopayment, строка на договор и
 * модуль).
 */
public class ContractAutopaymentManager implements AutoCloseable {

    private final Connection con;
    private final int moduleId;

    public ContractAutopaymentManager(Connection con, int moduleId) {
        this.con = con;
        this.moduleId = moduleId;
    }

    /**
     * Разрешает или запрещает автоплатеж модуля для договора.
     *
     * @param userId кто изменил
     * @return true, если разрешение изменилось
     * @throws SQLException
     */
    public boolean setEnabled(int contractId, boolean enabled, int userId) throws SQLException {
        Boolean current = null;
        try (PreparedStatement ps = con.prepareStatement("SELECT enabled FROM contract_autopayment WHERE cid=? AND mid=?")) {
            ps.setInt(1, contractId);
            ps.setInt(2, moduleId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    current = rs.getBoolean(1);
                }
            }
        }
        if (current != null && current == enabled) {
            return false;
        }

        String query = "INSERT INTO contract_autopayment SET cid=?, mid=?, enabled=?, uid=?"
                + " ON DUPLICATE KEY UPDATE enabled=?, uid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, moduleId);
            ps.setBoolean(index++, enabled);
            ps.setInt(index++, userId);
            ps.setBoolean(index++, enabled);
            ps.setInt(index++, userId);
            ps.executeUpdate();
        }
        return true;
    }

    /**
     * Удаляет разрешение автоплатежа модуля для договора.
     */
    public void cleanForContract(int contractId) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM contract_autopayment WHERE cid=? AND mid=?")) {
            ps.setInt(1, contractId);
            ps.setInt(2, moduleId);
            ps.executeUpdate();
        }
    }

    /**
     * Соединение принадлежит вызывающему и здесь не закрывается.
     */
    @Override
    public void close() {
    }
}
