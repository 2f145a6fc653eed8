/*
 * Maps rows of event_script_link to EventScriptLink beans and writes them back through the
 * id-based base DAO. Each row binds a script id to an event key and class name, with a title and
 * an enable flag.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;

public class EventScriptLinkDao extends AbstractIdDao<EventScriptLink> {
    public EventScriptLinkDao(Connection con) {
        super(con, "event_script_link");
    }

    @Override
    protected EventScriptLink getFromRS(ResultSet rs) throws SQLException {
        return new EventScriptLink().setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setEnable(rs.getBoolean("enable"))
                .setScriptId(rs.getInt("script_id"))
                .setEventKey(rs.getString("event_key"))
                .setClassName(rs.getString("class_name"));
    }

    @Override
    protected void updateImpl(EventScriptLink eventScriptLink) throws SQLException {
        // The SET columns must stay in the same order as the setX calls below, because parameters
        // are bound by position starting at 1.
        String querySet = "" +
                "class_name=?, " +
                "event_key=?, " +
                "script_id=?, " +
                "title=?, " +
                "enable=?";

        try (PreparedStatement ps = prepareStatement(eventScriptLink, querySet)) {
            int index = 1;
            ps.setString(index++, eventScriptLink.getClassName());
            ps.setString(index++, eventScriptLink.getEventKey());
            ps.setInt(index++, eventScriptLink.getScriptId());
            ps.setString(index++, eventScriptLink.getTitle());
            ps.setBoolean(index++, eventScriptLink.isEnable());

            // index is now 6, one past the last SET parameter, and the base class receives this
            // next free position together with the bean.
            executeUpdate(eventScriptLink, index, ps);
        }
    }

    /**
     * Returns the links that use the given script, sorted by title.
     */
    public List<EventScriptLink> getScriptLinkListByScript(int scriptId) throws SQLException {
        return list("script_id=?", "title", scriptId);
    }

    /**
     * Passes an empty condition, so no script filter applies, and sorts by title.
     */
    public List<EventScriptLink> getScriptLinkList() throws SQLException {
        return list("", "title");
    }
}
