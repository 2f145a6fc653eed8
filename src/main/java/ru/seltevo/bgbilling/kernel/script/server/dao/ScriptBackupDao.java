/*
 * Stores saved copies of script text in script_backup, keyed by script id and ScriptType, so
 * backups of different kinds of script that share an id stay apart. Saving binds the backup
 * fields, then rereads the row to pick up its change time. An integrity-constraint failure becomes
 * a message that a backup with this name already exists. Listing and deleting both work on the set
 * of backups for one script and type, ordered by change time.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;

public class ScriptBackupDao extends AbstractIdDao<ScriptBackup> {

    public ScriptBackupDao(Connection con) {
        super(con, "script_backup");
    }

    @Override
    protected void updateImpl(ScriptBackup scriptBackup) throws SQLException {
        String querySet = "" +
                "script_id=?, " +
                "title=?, " +
                "script=?, " +
                "user_id=?, " +
                "comment=?, " +
                "type=?";

        try {
            try (PreparedStatement ps = prepareStatement(scriptBackup, querySet)) {
                int index = 1;
                ps.setInt(index++, scriptBackup.getScriptId());
                ps.setString(index++, scriptBackup.getTitle());
                ps.setString(index++, scriptBackup.getScript());
                ps.setInt(index++, scriptBackup.getUserId());
                ps.setString(index++, scriptBackup.getComment());
                // The enum is stored as its numeric code and getFromRS maps it back with
                // getScriptTypeByCodeId, so codes must stay stable on both sides.
                ps.setInt(index++, scriptBackup.getType().getCode());


                executeUpdate(scriptBackup, index, ps);
                // change_time is filled in by the DB, so read it back
                scriptBackup.setTimeRevision(get(scriptBackup.getId()).getTimeRevision());
            }
        } catch (SQLException e) {
            // SQLSTATE class 23 is an integrity constraint violation, such as a duplicate key;
            // other errors, and those with no state, are rethrown unchanged.
            if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
                throw new SQLException("Резервная копия с таким именем уже существует.");
            } else {
                throw e;
            }
        }
    }

    public List<ScriptBackup> list(int scriptId, ScriptType type) throws SQLException {
        return list( "script_id=? AND type=?", "change_time", scriptId, type.getCode());
    }

    public void deleteBackups(int scriptId, ScriptType type) throws SQLException {
        // Loads the matching backups first, then deletes each one separately by id.
        List<ScriptBackup> list = list(scriptId, type);
        for (ScriptBackup backup : list) {
            delete(backup.getId());
        }
    }

    @Override
    protected ScriptBackup getFromRS(ResultSet rs) throws SQLException {
        return new ScriptBackup().setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setScriptId(rs.getInt("script_id"))
                .setScript(rs.getString("script"))
                .setUserId(rs.getInt("user_id"))
                .setTimeRevision(rs.getTimestamp("change_time"))
                .setComment(rs.getString("comment"))
                .setType(ScriptType.getScriptTypeByCodeId(rs.getInt("type")));
    }
}
