/*
 * Reads event types from script_event_type, where each type is identified by a module id plus an
 * event id. Lookups can go by event mode, by a comma-separated list of module_event keys, or by
 * event id. Each lookup builds a SELECT ordered by mid and title, maps rows with getFromRS, and
 * wraps database errors in BGException. filterNewEvents works on a list that is already loaded,
 * not on the database.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.Utils;

public class EventTypeDao extends AbstractIdDao<EventType> {

    public EventTypeDao(Connection con) {
        super(con, "script_event_type");
    }

    public List<EventType> getEventTypeList(int mode) throws BGException {
        List<EventType> result = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ").append(tableName);

        // Any mode below 0, such as -1, skips the WHERE clause, so types of every mode are listed.
        if (mode > -1) {
            query.append(" WHERE event_mode=").append(mode);
        }
        query.append(" ORDER BY mid, title");


        try (PreparedStatement ps = con.prepareStatement(query.toString());
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add((getFromRS(rs)));
            }

        } catch (Exception ex) {
            throw new BGException(ex);
        }

        return result;
    }

    public List<EventType> getEventTypeList(String idFilter) throws BGException {
        List<EventType> result = new ArrayList<>();

        // A blank or whitespace-only filter returns an empty list without running a query.
        if (Utils.notEmptyString(idFilter.trim())) {
            // one bound parameter per comma-separated id
            String[] ids = idFilter.split(",", -1);
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                placeholders.append(i == 0 ? "?" : ", ?");
            }

            // Each id is compared with mid and event_id joined by an underscore, so "1_5" matches
            // the row with mid 1 and event_id 5.
            String query = "SELECT * FROM " + tableName + " WHERE CONCAT(mid, '_', event_id) IN ( " + placeholders + " ) ORDER BY mid, title";

            try (PreparedStatement ps = con.prepareStatement(query)) {
                for (int i = 0; i < ids.length; i++) {
                    ps.setString(i + 1, ids[i]);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add((getFromRS(rs)));
                    }
                }

            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }

        return result;
    }

    public List<EventType> getEventTypesByEventId(String eventId) throws BGException {
        List<EventType> result = new ArrayList<>();
        String query = "SELECT * FROM " + tableName + " WHERE event_id=? ORDER BY mid, title";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, eventId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add((getFromRS(rs)));
                }
            }

        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Keeps the types whose event id Utils.parseInt with default -1 turns into -1, such as a
     * non-numeric id; an id like "12" is dropped. The input list is not modified.
     */
    public List<EventType> filterNewEvents(List<EventType> in) {
        List<EventType> out = new ArrayList<>();
        for (EventType et : in)
            if (Utils.parseInt(et.getEventId(), -1) == -1)
                out.add(et);
        return out;
    }

    @Override
    protected EventType getFromRS(ResultSet rs) throws SQLException {
        return new EventType()
                .setId(rs.getInt("id"))
                .setModuleId(rs.getString("mid"))
                .setEventId(rs.getString("event_id"))
                .setTitle(rs.getString("title"));
    }

    @Override
    protected void updateImpl(EventType b) throws SQLException {

    }
}
