package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.common.TimeUtils;

/**
 * Персональные тарифы договоров: записи contract_tree_link, связывающие договор на период с его
 * собственным деревом тарифа.
 */
public class PersonalTariffManager {

    private final Connection con;

    public PersonalTariffManager(Connection con) {
        this.con = con;
    }

    /**
     * Персональные тарифы договора, действующие на дату date (пустая дата периода - период открыт
     * с этой стороны).
     */
    public List<PersonalTariff> getPersonalTariffList(int contractId, Date date) throws SQLException {
        List<PersonalTariff> result = new ArrayList<>();
        String query = "SELECT id, title FROM contract_tree_link WHERE cid=?"
            + " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY date1, id";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
            ps.setInt(1, contractId);
            ps.setDate(2, sqlDate);
            ps.setDate(3, sqlDate);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new PersonalTariff()
                        .setId(rs.getInt("id"))
                        .setTitle(rs.getString("title")));
                }
            }
        }
        return result;
    }
}
