/*
 * Reads and writes the tariff group assigned to a contract in contract_tariff_group, where rows
 * are found by the cid column. get returns the stored group or null. update works in two steps: it
 * looks up the contract's row id, then updates that row or inserts a new one when none is found.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;

/**
 * DAO группы тарифов договора (contract_tariff_group): у договора одна запись с его группой
 * тарифов.
 */
public class ContractTariffGroupDao {

    /**
     * Caller's connection; each statement here is closed after use, but the connection is left
     * open.
     */
    private final Connection con;

    public ContractTariffGroupDao(Connection con) {
        this.con = con;
    }

    /**
     * Группа тарифов договора или null, если она договору не записана.
     */
    public ContractTariffGroup get(int contractId) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT tariff_group_id FROM contract_tariff_group WHERE cid=?")) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read, so if several rows share a cid, the one the
                // database returns first is used.
                return rs.next() ? new ContractTariffGroup().setContractId(contractId).setTariffGroupId(rs.getInt(1)) : null;
            }
        }
    }

    /**
     * Записывает договору группу тарифов: меняет его запись, а если её нет - добавляет.
     */
    public void update(ContractTariffGroup contractTariffGroup) throws SQLException {
        // Stays 0 when the contract has no row yet, which sends control to the insert branch
        // below.
        int id = 0;
        try (PreparedStatement ps = con.prepareStatement("SELECT id FROM contract_tariff_group WHERE cid=?")) {
            ps.setInt(1, contractTariffGroup.getContractId());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    id = rs.getInt(1);
                }
            }
        }

        // A positive id means the contract already has a row, which is changed in place instead of
        // adding another.
        if (id > 0) {
            try (PreparedStatement ps = con.prepareStatement("UPDATE contract_tariff_group SET tariff_group_id=? WHERE id=?")) {
                ps.setInt(1, contractTariffGroup.getTariffGroupId());
                ps.setInt(2, id);
                ps.executeUpdate();
            }
        } else {
            // The database assigns the new row's id; later calls find the row again by cid.
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO contract_tariff_group (cid, tariff_group_id) VALUES (?, ?)")) {
                ps.setInt(1, contractTariffGroup.getContractId());
                ps.setInt(2, contractTariffGroup.getTariffGroupId());
                ps.executeUpdate();
            }
        }
    }
}
