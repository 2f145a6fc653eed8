/*
 * Handles personal tariffs of contracts: contract_tree_link rows that tie a contract to a tariff
 * tree (tree_id) for a date1..date2 period. The two list methods and the single lookup differ only
 * in their query, and all of them turn rows into PersonalTariff objects through getList.
 * updatePersonalTariff either rewrites an existing row or, for a new one, makes sure a tree exists
 * via TariffTreeBuilder before inserting. It then writes the generated id back into the passed
 * object. Lists are ordered by date1, then id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Персональные тарифы договоров: записи contract_tree_link, связывающие договор на период с его
 * собственным деревом тарифа.
 */
public class PersonalTariffManager {

    /**
     * Caller's connection, also used by the TariffTreeBuilder that is created for new tariffs.
     */
    private final Connection con;

    public PersonalTariffManager(Connection con) {
        this.con = con;
    }

    /**
     * Персональные тарифы договора, действующие на дату date (пустая дата периода - период открыт
     * с этой стороны).
     */
    public List<PersonalTariff> getPersonalTariffList(int contractId, Date date) throws SQLException {
        // A null date1 or date2 leaves the period open on that side, so a tariff with a start and
        // no end covers every day from its start on. Both bounds are inclusive, so a tariff still
        // applies on its last day.
        String query = "SELECT * FROM contract_tree_link WHERE cid=?"
            + " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY date1, id";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // The same SQL date fills both placeholders, so the start and the end are compared
            // with one day.
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
            ps.setInt(1, contractId);
            ps.setDate(2, sqlDate);
            ps.setDate(3, sqlDate);
            return getList(ps);
        }
    }

    /**
     * Все персональные тарифы договора.
     */
    public List<PersonalTariff> getPersonalTariffList(int contractId) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM contract_tree_link WHERE cid=? ORDER BY date1, id")) {
            ps.setInt(1, contractId);
            return getList(ps);
        }
    }

    /**
     * Персональный тариф по коду или null.
     */
    public PersonalTariff getPersonalTariff(int id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM contract_tree_link WHERE id=?")) {
            ps.setInt(1, id);
            List<PersonalTariff> list = getList(ps);
            // Only the first row is returned; an empty result gives null.
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /**
     * Записывает персональный тариф: с кодом больше 0 - его название и период, иначе добавляет
     * новый (с новым пустым деревом тарифа, если дерево не задано) и записывает его код.
     */
    public void updatePersonalTariff(PersonalTariff personalTariff) throws SQLException {
        // An update changes only the title and period; the contract and tree_id of an existing row
        // stay as stored.
        if (personalTariff.getId() > 0) {
            try (PreparedStatement ps = con.prepareStatement("UPDATE contract_tree_link SET title=?, date1=?, date2=? WHERE id=?")) {
                ps.setString(1, personalTariff.getTitle());
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(personalTariff.getDate1()));
                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(personalTariff.getDate2()));
                ps.setInt(4, personalTariff.getId());
                ps.executeUpdate();
            }
            // Returning here keeps an existing tariff from being inserted a second time.
            return;
        }

        // A new tariff with a tree id of 0 or less first gets a newly created tree, so the
        // inserted row refers to a tree from TariffTreeBuilder or one set by the caller.
        if (personalTariff.getTreeId() <= 0) {
            personalTariff.setTreeId(new TariffTreeBuilder(con).createTree());
        }
        // MySQL INSERT ... SET form, with columns named in place instead of in a VALUES list.
        String query = "INSERT INTO contract_tree_link SET cid=?, title=?, date1=?, date2=?, tree_id=?";
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, personalTariff.getContractId());
            ps.setString(2, personalTariff.getTitle());
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(personalTariff.getDate1()));
            ps.setDate(4, TimeUtils.convertCalendarToSqlDate(personalTariff.getDate2()));
            ps.setInt(5, personalTariff.getTreeId());
            ps.executeUpdate();
            // The generated key becomes the object's id, so passing the same object again takes
            // the update branch.
            personalTariff.setId(ServerUtils.lastInsertId(ps));
        }
    }

    /**
     * Removes only the link row; the tariff tree it referred to is not touched here.
     */
    public void deletePersonalTariff(int id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM contract_tree_link WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    private List<PersonalTariff> getList(PreparedStatement ps) throws SQLException {
        List<PersonalTariff> result = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Reads columns by name, so each caller's query must return id, title, cid, date1,
                // date2 and tree_id; the SELECT * queries above do.
                result.add(new PersonalTariff()
                    .setId(rs.getInt("id"))
                    .setTitle(rs.getString("title"))
                    .setContractId(rs.getInt("cid"))
                    .setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")))
                    .setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")))
                    .setTreeId(rs.getInt("tree_id")));
            }
        }
        return result;
    }
}
