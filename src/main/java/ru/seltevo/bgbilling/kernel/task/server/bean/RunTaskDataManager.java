/*
 * Manages the queue of run-once tasks in scheduled_task_run and reads scheduled task definitions
 * from scheduled_tasks. Tasks enter the queue as Java-serialized RunTask objects in a blob column.
 * getNextTask or getNextTasks later deserialize them, mark each picked row with executed=1 and the
 * current time, and delete rows that cannot be read. getNextTasks also drops queue duplicates and
 * holds back tasks whose parallel key matches a running one. All methods share the one connection
 * given to the constructor.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.server.SchedulerUtils;
import ru.seltevo.common.Utils;

/**
 * Содержит всю логику пометки и запуска задач с таблицами очереди запущенных задач.
 *
 */
public class RunTaskDataManager
    extends BGLogger
{
    /**
     * Queue rows carry id, data with the serialized RunTask, description, executed and start_time,
     * as the queries below read and write them.
     */
    private static final String QUEUE_TABLE = "scheduled_task_run";
    /**
     * Rows here carry id, description and amount; only getCurrentPeriodic and clearCurrentPeriodic
     * touch this table.
     */
    private static final String PERIODIC_RUN_TABLE = "scheduled_periodic_run";

    /**
     * Supplied by the caller and never closed by this class.
     */
    private java.sql.Connection con;

    public RunTaskDataManager(java.sql.Connection con)
    {
        this.con = con;
    }

    /**
     * Добавляет задачу в очередь
     */
    public void addTask(RunTask task)
    {
        // Any failure, including a task that cannot be serialized, is logged and swallowed, so the
        // caller is not told when nothing was queued.
        String query = "INSERT INTO " + QUEUE_TABLE + " SET data=?, description=?";

        try (PreparedStatement ps = con.prepareStatement(query);)
        {
            Blob blob = con.createBlob();
            // Closing the object stream before setBlob makes sure all serialized bytes are written
            // into the blob.
            try (ObjectOutputStream oos = new ObjectOutputStream(blob.setBinaryStream(1));)
            {
                oos.writeObject(task);
            }
            ps.setBlob(1, blob);

            // If getDescription throws, the error is logged and an empty description is stored, so
            // the task is still queued.
            String description = "";
            try
            {
                description = task.getDescription();
            }
            catch (Throwable t)
            {
                getLogger().error(t.getMessage(), t);
            }

            ps.setString(2, description);
            ps.executeUpdate();
        }
        catch (Exception ex)
        {
            logError(ex);
        }
    }

    /**
     * Удаляет задачу из очереди
     */
    @Deprecated
    public void removeTask(int id)
        throws SQLException
    {
        // Still used by getNextTask and getNextTasks to drop unreadable or duplicate rows.
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + QUEUE_TABLE + " WHERE id=?");)
        {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Возвращает список назапущенных перидических задач
     */
    @Deprecated
    public List<PeriodicTaskRun> getCurrentPeriodic()
    {
        // Only rows with amount above zero are returned; on an error it is logged and the list
        // built so far is returned.
        List<PeriodicTaskRun> result = new ArrayList<>();
        String query = "SELECT id, description, amount FROM " + PERIODIC_RUN_TABLE + " WHERE amount>0";

        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery();)
        {
            while (rs.next())
            {
                PeriodicTaskRun ptr = new PeriodicTaskRun();
                ptr.id = rs.getInt(1);
                ptr.description = rs.getString(2);
                ptr.amount = rs.getInt(3);
                result.add(ptr);
            }
        }
        catch (Exception ex)
        {
            logError(ex);
        }

        return result;
    }

    public int getTaskCount()
    {
        int result = 0;
        // Counts every queue row, executed or not; returns 0 when the query fails.
        String query = "SELECT COUNT(*) FROM " + QUEUE_TABLE;

        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery();)
        {
            if (rs.next())
                result = rs.getInt(1);
        }
        catch (Exception ex)
        {
            logError(ex);
        }

        return result;
    }

    /**
     * Возвращает список активных запущенных задач
     */
    @Deprecated
    public List<RunningTask> getTasks()
    {
        List<RunningTask> result = new ArrayList<>();
        // Rows are sorted by executed, then by id; executed is compared with the string "1", so
        // any other value reads as not executed.
        String query = "SELECT id, description, executed, start_time FROM " + QUEUE_TABLE + " ORDER BY executed, id";

        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery();)
        {
            while (rs.next())
            {
                RunningTask runningTask = new RunningTask()
                    .setId(rs.getInt(1))
                    .setDescription(rs.getString(2))
                    .setExecuted("1".equals(rs.getString(3)))
                    .setStartTime(rs.getTimestamp(4));
                result.add(runningTask);
            }
        }
        catch (Exception ex)
        {
            logError(ex);
        }

        return result;
    }

    /**
     * ищем последнюю добавленную неотработанную задачу, десериализуем ее и помечаем статусом выполнена.
     * ВАЖНО - В ТЕЛЕ МЕТОДА НЕТ ТРАНЗАКЦИИ!!!
     */
    public RunTask getNextTask() throws Exception
    {
        // Takes the newest unexecuted row (highest id), not the oldest, and returns null both when
        // no such row exists and when that row cannot be deserialized.
        RunTask result = null;
        int id = -1;
        String query = "SELECT * FROM " + QUEUE_TABLE + " WHERE executed=0 ORDER BY id DESC LIMIT 1";

        try(PreparedStatement ps = con.prepareStatement(query); )
        {
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                id = rs.getInt("id");

                // Deserialization errors are caught and logged, so the row is removed below
                // instead of being returned again on every call.
                try
                {
                    ObjectInputStream inputStream = new ObjectInputStream(rs.getBinaryStream("data"));
                    result = (RunTask) inputStream.readObject();
                    result.setQueueId(id);
                }
                catch (Exception ex)
                {
                    getLogger().error("error read task id=" + id + " from DB", ex);
                }
            }
            rs.close();
        }

        // A readable task is marked executed with the current time; an unreadable row (id found,
        // result still null) is deleted; no row at all returns null at once.
        if (result != null)
        {
            query = "UPDATE " + QUEUE_TABLE + " SET executed=1, start_time=NOW() WHERE id=?";
            try(PreparedStatement ps = con.prepareStatement(query); )
            {
                ps.setInt(1, result.getQueueId());
                ps.executeUpdate();
            }
        }
        else if (id > 0)
        {
            //убираем из таблицы задачу, которую не удалось прочитать
            removeTask(id);
        }
        else
        {
            return null;
        }

        // After an unreadable row is deleted result is still null, so the caller gets null and has
        // to call again for the next row.
        return result;
    }

    /**
     * ищем все новые задачи, десериализуем их и помечаем статусом выполнена.
     * ВАЖНО - В ТЕЛЕ МЕТОДА НЕТ ТРАНЗАКЦИИ!!!
     */
    public List<RunTask> getNextTasks() throws SQLException
    {
        // taskNew gets rows with executed false, taskActive running rows plus tasks chosen in this
        // call, taskQueueIdToDelete unreadable and queue-duplicate rows, and taskToExecute the
        // result.
        List<RunTask> taskNew = new ArrayList<>();
        List<RunTask> taskActive = new ArrayList<>();
        List<Integer> taskQueueIdToDelete = new ArrayList<>();
        List<RunTask> taskToExecute = new ArrayList<>();

        // Rows are read in ascending id, so the older task wins each duplicate check below.
        PreparedStatement ps = con.prepareStatement("SELECT * FROM " + QUEUE_TABLE + " ORDER BY id ASC");
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            int id = rs.getInt("id");
            RunTask result = null;
            try
            {
                ObjectInputStream inputStream = new ObjectInputStream(rs.getBinaryStream("data"));
                result = (RunTask) inputStream.readObject();
            }
            catch (Exception ex)
            {
                getLogger().error("get next tasks: error read task id=" + id + " from DB", ex);
                // An unreadable row is scheduled for deletion and skipped whatever its executed
                // flag.
                taskQueueIdToDelete.add(id);
                continue;
            }
            result.setQueueId(id);

            boolean executed = rs.getBoolean("executed");
            if (executed)
            {
                taskActive.add(result);
            }
            else
            {
                taskNew.add(result);
            }
        }
        rs.close();
        ps.close();

        // Example: new tasks 5 and 6 share queue key A, and running task 3 has parallel key B; 5
        // is chosen, 6 is deleted as a queue duplicate, and a new task 7 with parallel key B stays
        // in the table with executed 0, so a later call considers it again.
        l2: for (RunTask nextTask : taskNew)
        {
            final String nextTaskUniqKeyQueue = nextTask.getUniqueKeyQueue();
            final String nextTaskUniqKeyParallel = nextTask.getUniqueKeyParallel();

            getLogger().info("get next tasks: new task id=" + nextTask.getQueueId() + " " + nextTask.getDescription() + ((nextTaskUniqKeyQueue != null) ? ", UniqKeyQueue: " + nextTaskUniqKeyQueue: "") + ((nextTaskUniqKeyParallel != null) ? ", UniqKeyParallel: " + nextTaskUniqKeyParallel: ""));

            if (nextTaskUniqKeyQueue != null)
            {
                //проверка на уникальность в очереди задач
                for (RunTask t : taskToExecute)
                {
                    // The queue key is compared only with tasks chosen in this call, not with rows
                    // that are already running.
                    if (nextTaskUniqKeyQueue.equals(t.getUniqueKeyQueue()))
                    {
                        //если настройки задач, добавляемых в очередь на выполнение, идентичны, то удаляем задачу из очереди
                        getLogger().info("get next tasks: the task id=" + nextTask.getQueueId() + " is duplicated in the task queue (" + nextTaskUniqKeyQueue + "), a duplicate will be remove");
                        taskQueueIdToDelete.add(nextTask.getQueueId());
                        continue l2;
                    }
                }
            }

            if (nextTaskUniqKeyParallel != null)
            {
                //проверка на уникальность активных (запущенных) задач
                for (RunTask t : taskActive)
                {
                    if (nextTaskUniqKeyParallel.equals(t.getUniqueKeyParallel()))
                    {
                        //если настройки задач паралельного выполнения идентичны, то новая задача будет проигнорирована
                        getLogger().info("get next tasks: the task id=" + nextTask.getQueueId() + " is already active/running (" + nextTaskUniqKeyParallel + "), a duplicate will be ignored");
                        // The held-back task is neither marked nor deleted.
                        continue l2;
                    }
                }
            }

            //иначе на выполнение
            taskToExecute.add(nextTask);
            // Adding the chosen task to taskActive makes any later new task with the same parallel
            // key wait, even within this one call.
            taskActive.add(nextTask);
        }

        for (RunTask result : taskToExecute)
        {
            // Each chosen row is marked executed with the database time, one UPDATE per task.
            ps = con.prepareStatement("UPDATE " + QUEUE_TABLE + " SET executed=1, start_time=NOW() WHERE id=?");
            ps.setInt(1, result.getQueueId());
            ps.executeUpdate();
            ps.close();
        }

        if (!taskQueueIdToDelete.isEmpty())
        {
            // Deletion runs after the chosen rows are marked, one removeTask call per id.
            getLogger().info("get next tasks: delete tasks id=" + Utils.toString(taskQueueIdToDelete) );
            for (Integer id : taskQueueIdToDelete)
            {
                // убираем задачи из таблицы
                removeTask(id);
            }
        }

        // Each returned task carries its queue id, set from the row id while reading.
        return taskToExecute;
    }

    public void clearCurrentPeriodic()
        throws SQLException
    {
        // Removes every row of the periodic run table without a condition.
        PreparedStatement ps = con.prepareStatement("DELETE FROM " + PERIODIC_RUN_TABLE);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Возвращает данные из таблицы scheduled_tasks, нужные для запуска плановых задач.
     * ВАЖНО - В ТЕЛЕ МЕТОДА НЕТ ТРАНЗАКЦИИ!!!
     */
    public List<TaskData> getTaskDataForReload()
        throws Exception
    {
        List<TaskData> list = new ArrayList<>();
        Date now = new Date();

        // Selects active rows (status 1) whose optional date1 to date2 window contains today; the
        // LEFT JOIN keeps rows with no scheduled_class match, leaving sc.class null.
        final String query = "SELECT"
            + " st.*," +
            " sc.class" +
            " FROM scheduled_tasks AS st" +
            " LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id" +
            " WHERE ( date1 is null or date1 <= ? ) && ( date2 is null or date2 >= ? ) AND status=1";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            // Both bounds get the date from the single now value, so they refer to the same day.
            ps.setDate(1, new java.sql.Date(now.getTime()));
            ps.setDate(2, new java.sql.Date(now.getTime()));

            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // The schedule fields mm, dm, dw, hh and min go to TaskData as read, with min
                    // read as a long.
                    TaskData taskData = new TaskData(rs.getInt("st.mm"), rs.getInt("st.dm"),
                        rs.getInt("st.dw"), rs.getInt("st.hh"), rs.getLong("st.min"))
                        .setId(rs.getInt("st.id"));

                    // зависимые задачи берутся из JSON, а при его отсутствии создается одна задача по данным самой записи
                    final String dependentTasks = rs.getString("st.dependent_tasks");
                    if (Utils.notBlankString(dependentTasks))
                    {
                        taskData.setDependentTasks( DependentTask.fromJSONArray( new JSONArray(dependentTasks) ) );
                    }
                    else
                    {
                        // A class name on the task row takes precedence over the one from
                        // scheduled_class.
                        String className = rs.getString("st.class") != null ? rs.getString("st.class") : rs.getString("sc.class");
                        String moduleId = rs.getString("st.module_id");
                        String taskParams = rs.getString("st.params");
                        // A module id starting with p marks a plugin and its number follows the
                        // prefix: "p12" gives plugin true and id 12, "5" gives plugin false and id
                        // 5; -1 is the fallback passed to Utils.parseInt.
                        boolean isPlugin = moduleId.startsWith("p");
                        int id = Utils.parseInt(isPlugin ? moduleId.substring(1) : moduleId, -1);

                        final DependentTask dependentTask = new DependentTask()
                            .setClassName(className)
                            .setPlugin( isPlugin )
                            .setModuleId( id )
                            .setPriority( rs.getInt("st.prior") )
                            .setTaskStatus( null )
                            .setParams( taskParams )
                            .setComment( rs.getString("st.comment") );

                        final List<DependentTask> tasks = new ArrayList<>();
                        tasks.add( dependentTask );
                        taskData.setDependentTasks( tasks );
                    }
                    // Dependent tasks, from JSON or the single built one, are removed when
                    // SchedulerUtils.checkExistModule rejects them; a TaskData left with none is
                    // still added to the list.
                    taskData.getDependentTasks().removeIf( t -> ! SchedulerUtils.checkExistModule(t.isPlugin(), t.getModuleId(), t.getClassName(), t.getParams()) );

                    list.add(taskData);
                }
            }
        }

        return list;
    }

    /**
     * Описание перидической задачи
     */
    @SuppressWarnings("unused")
    @Deprecated
    public class PeriodicTaskRun
    {
        /**
         * Filled directly from the id, description and amount columns by getCurrentPeriodic.
         */
        public int id;
        public String description;
        public int amount;
    }
}
