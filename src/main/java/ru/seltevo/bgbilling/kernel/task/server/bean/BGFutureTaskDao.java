/*
 * Reads and writes scheduled future tasks in the task_future table on top of AbstractIdDao, which
 * supplies the connection, tableName and the generic list, delete, prepareStatement and
 * executeUpdate helpers used here. Rows become BGFutureTask objects through getFromRS. Saving goes
 * through updateImpl: for a task without a positive id, every stored row with the same start time,
 * module, type and entity is first set to status code 3. Status changes, single and bulk deletion,
 * the list of due tasks and age-based cleanup each send their own statement on the shared
 * connection.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class BGFutureTaskDao
    extends AbstractIdDao<BGFutureTask>
{

    public BGFutureTaskDao( Connection con )
    {
        super( con, "task_future" );
    }

    /**
     * Returns the tasks of one module, type and entity, ordered by start_time; futureTaskType and
     * entityType must be non-null because their names are read directly.
     */
    public List<BGFutureTask> list( int moduleId, BGFutureTaskType futureTaskType, BGEntityType entityType, int entityId, BGFutureTaskStatus status )
        throws SQLException
    {
        final List<Object> params = new ArrayList<>();
        params.add( moduleId );
        params.add( futureTaskType.name() );
        params.add( entityType.name() );
        params.add( entityId );

        // A null status or ALL adds no status condition, so rows of every status are returned; any
        // other status appends its code as a fifth parameter.
        if( status != null && status != BGFutureTaskStatus.ALL )
        {
            params.add( status.getCode() );
        }

        // The placeholders and params must stay in the same order: with a concrete status the five
        // values bind to module_id, type, entity_type, entity_id and task_status in that sequence.
        return list(
            "module_id=? AND type=? AND entity_type=? AND entity_id=?"
                + ( status != null && status != BGFutureTaskStatus.ALL ? " AND task_status=?" : "" ),
            "start_time",
            params.toArray() );
    }

    /**
     * Изменение статуса задачи на BGFutureTaskStatus.CANCEL
     *
     * @param futureTaskType
     * @param id             идентификатор задачи
     * @throws SQLException
     */
    public void cancel( BGFutureTaskType futureTaskType, int id )
        throws SQLException
    {
        // Cancelling is only a status change through updateStatus, so the row stays in the table.
        updateStatus( futureTaskType, id, BGFutureTaskStatus.CANCEL );
    }

    public void cancel( BGFutureTaskType futureTaskType, List<Integer> ids )
        throws SQLException
    {
        // Sends one UPDATE per id; an empty list sends nothing, and a repeated id just sets the
        // same status again.
        for( int id : ids )
        {
            cancel( futureTaskType, id );
        }
    }

    public void updateStatus( BGFutureTaskType futureTaskType, int id, BGFutureTaskStatus status )
        throws SQLException
    {
        Objects.requireNonNull( futureTaskType );
        Objects.requireNonNull( status );

        // Because the type is part of the condition, an id whose row has a different type is left
        // unchanged and no error is raised.
        final String query =
            "UPDATE " + tableName
                + " SET task_status=?"
                + " WHERE type=? AND id=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, status.getCode() );
            ps.setString( index++, futureTaskType.name() );
            ps.setInt( index++, id );
            ps.executeUpdate();
        }
    }

    public void delete( BGFutureTaskType futureTaskType, int id )
        throws SQLException
    {
        // Removes the row only when both the type name and the id match.
        delete(
            "type=? AND id=?",
            futureTaskType.name(),
            id );
    }

    public void delete( BGFutureTaskType futureTaskType, List<Integer> ids )
        throws SQLException
    {
        Objects.requireNonNull( ids );
        // An empty list returns before any query is built, so no DELETE with an empty IN list is
        // sent.
        if( ids.isEmpty() )
        {
            return;
        }

        // The ids are written into the SQL text through Utils.toString, while the type name stays
        // a bound parameter.
        delete(
            "type=? AND id IN ( " + Utils.toString( ids ) + " )",
            futureTaskType.name() );
    }

    @Override
    protected BGFutureTask getFromRS( ResultSet rs )
        throws SQLException
    {
        // Stored type and entity_type strings must equal enum constant names, or valueOf throws
        // IllegalArgumentException; task_status is mapped back to a status through its numeric
        // code.
        return new BGFutureTask()
            .setId( rs.getInt( "id" ) )
            .setStartTime( TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "start_time" ) ) )
            .setModuleId( rs.getInt( "module_id" ) )
            .setType( BGFutureTaskType.valueOf( rs.getString( "type" ) ) )
            .setStatus( BGFutureTaskStatus.getBGFutureTaskStatusByCode( rs.getInt( "task_status" ) ) )
            .setEntityType( BGEntityType.valueOf( rs.getString( "entity_type" ) ) )
            .setEntityId( rs.getInt( "entity_id" ) )
            .setData( rs.getString( "data" ) )
            .setCreateTime( TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "create_time" ) ) )
            .setCreateUserId( rs.getInt( "create_user_id" ) );
    }

    @Override
    protected void updateImpl( BGFutureTask futureTask )
        throws SQLException
    {
        Objects.requireNonNull( futureTask );

        // A positive id marks a row that already exists; zero or a negative id means a new task.
        boolean update = futureTask.getId() > 0;
        if( !update )
        {
            final List<Integer> ids = new ArrayList<>();
            // Before a new task is saved, the ids of all rows with the same start_time, module,
            // type and entity are collected so they can be given status code 3 below.
            String query =
                "SELECT id FROM " + tableName
                    + " WHERE start_time=? AND module_id=? AND type=? AND entity_type=? AND entity_id=?";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                int index = 1;
                ps.setTimestamp( index++, TimeUtils.convertLocalDateTimeToTimestamp( futureTask.getStartTime() ) );
                ps.setInt( index++, futureTask.getModuleId() );
                ps.setString( index++, futureTask.getType().name() );
                ps.setString( index++, futureTask.getEntityType().name() );
                ps.setInt( index++, futureTask.getEntityId() );

                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        ids.add( rs.getInt( "id" ) );
                    }
                }
            }

            if( !ids.isEmpty() )
            {
                // All rows found above get task_status 3 in one UPDATE; when nothing matched, no
                // statement is run.
                query = "UPDATE " + tableName + " SET task_status=3 WHERE id IN ( " + Utils.toString( ids ) + " )";

                try( PreparedStatement ps = con.prepareStatement( query ) )
                {
                    ps.executeUpdate();
                }
            }
        }

        // The order of these nine columns fixes the order of the setters below, so a new column
        // needs its setter at the same position.
        final String querySet =
            "start_time=?,"
                + " module_id=?,"
                + " type=?,"
                + " task_status=?,"
                + " entity_type=?,"
                + " entity_id=?,"
                + " data=?,"
                + " create_time=?,"
                + " create_user_id=?";

        // Type, status and entity type must be non-null here because their name or code is read.
        try( PreparedStatement ps = prepareStatement( futureTask, querySet ) )
        {
            int index = 1;
            ps.setTimestamp( index++, TimeUtils.convertLocalDateTimeToTimestamp( futureTask.getStartTime() ) );
            ps.setInt( index++, futureTask.getModuleId() );
            ps.setString( index++, futureTask.getType().name() );
            ps.setInt( index++, futureTask.getStatus().getCode() );
            ps.setString( index++, futureTask.getEntityType().name() );
            ps.setInt( index++, futureTask.getEntityId() );
            ps.setString( index++, futureTask.getData() );
            ps.setTimestamp( index++, TimeUtils.convertLocalDateTimeToTimestamp( futureTask.getCreateTime() ) );
            ps.setInt( index++, futureTask.getCreateUserId() );

            // After the nine setters index is 10, and it is handed to the base executeUpdate
            // together with the task and statement.
            executeUpdate( futureTask, index, ps );
        }
    }

    public List<BGFutureTask> listForRun()
        throws SQLException
    {
        // Selects rows whose start_time is already past by the database clock and whose
        // task_status is 1, earliest first, across all modules and types.
        return list(
            "start_time < NOW() AND task_status=1",
            "start_time", new Object[]{} );
    }

    /**
     * Удаление старых задач
     *
     * @param futureTaskType
     * @param days
     * @throws SQLException
     */
    public void deleteOld( BGFutureTaskType futureTaskType, int days )
        throws SQLException
    {
        // The cutoff is today minus days as a date: with days=30, rows of this type starting
        // before the date thirty days ago are removed, and days=0 removes rows starting before
        // today.
        delete(
            "type=? AND start_time<?",
            futureTaskType.name(),
            TimeUtils.convertLocalDateToSqlDate( LocalDate.now().minusDays( days ) ) );
    }
}
