/*
 * JDBC data access for the scheduler. It covers four tables: package tasks in scheduled_tasks, the
 * run queue, periodic run counters and the run log. Package tasks keep their subtasks as a JSON
 * array in dependent_tasks, while older single-task rows are read through their class, module_id
 * and params columns and rebuilt into the same shape. Every method works on the one Connection
 * given at construction and can be called in any order. The task CRUD methods throw SQLException,
 * and the queue, periodic and log methods wrap it in BGException.
 */
package ru.seltevo.bgbilling.kernel.task.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.SchedulerUtils;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class SchedulerDao {
	private static final String TASK_TABLE_NAME = "scheduled_tasks";
	private static final String QUEUE_TABLE = "scheduled_task_run";
	private static final String PERIODIC_TASK_TABLE = "scheduled_periodic_run";
	private static final String TASK_LOG_TABLE = "scheduled_task_log";

	/**
	 * Owned by the caller. Methods close only the statements and result sets they open on it,
	 * never the connection itself.
	 */
	private Connection con;

	public SchedulerDao(Connection con) {
		this.con = con;
	}

	/**
	 * Each row yields one PackageTaskData whose subtasks get titles from TaskCache. A subtask
	 * whose module check in SchedulerUtils fails is set to DISABLE, but only in the returned
	 * object and not in the table. A componentId of -2 returns every package. Any other value
	 * returns only packages that have no subtask on that module and plugin pair. For example, with
	 * componentId 5 and plugin false, a package with a non-plugin subtask on module 5 is left out.
	 */
	public List<PackageTaskData> getPackageTasks(int componentId, boolean plugin) throws Exception {
		List<PackageTaskData> packageTaskDatas = new ArrayList<>();
		String query = "SELECT st.*, sc.class FROM "
				+ TASK_TABLE_NAME
				+ " AS st LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			TaskCache taskCache = TaskCache.getInstance();
			try (ResultSet rs = ps.executeQuery()) {
				while(rs.next()) {
					// A null or blank JSON value yields a fresh mutable ArrayList, so the legacy
					// branch below can add to it.
					List<DependentTask> dependentTaskList = Optional.ofNullable(rs.getString("st.dependent_tasks"))
							.filter(json -> Utils.notBlankString(json))
							.map(json -> DependentTask.fromJSONArray(new JSONArray(json)))
							.orElse(new ArrayList<>());
					// в Б3 еще пакетные задачи устаревшего формата (для обратной совместимости)
					// приводим их в нормальный вид
					if (Utils.isEmptyCollection(dependentTaskList)) {
						String taskModuleId = rs.getString("st.module_id");
						// A module_id of "p12" gives plugin true and id 12, while "3" gives module
						// 3. A value that does not parse gives -1.
						boolean isPlugin = taskModuleId.startsWith("p");
						int id = Utils.parseInt(isPlugin ? taskModuleId.substring(1) : taskModuleId, -1);
						// A class stored on the row itself takes precedence over the class found
						// through class_id in scheduled_class.
						String className = Utils.notBlankString(rs.getString("st.class")) ? rs.getString("st.class") : rs.getString("sc.class");
						// If neither source gives a class name, the legacy row produces no subtask
						// and the package is returned with an empty list.
						if (Utils.notBlankString(className)) {
							DependentTask dependentTask = new DependentTask()
									.setClassName(className)
									.setComment(rs.getString("st.comment"))
									.setPlugin(isPlugin)
									.setModuleId(id)
									.setPriority(rs.getInt("st.prior"))
									.setTaskStatus(TaskStatus.getTaskStatus(rs.getInt("st.status")))
									.setParams(rs.getString("st.params"));

							dependentTaskList.add(dependentTask);
						}
					}

					if (dependentTaskList != null) {
						for (DependentTask dependentTask : dependentTaskList) {
							dependentTask.setTitle(taskCache.getTaskDescription(dependentTask.getClassName()));
							if (!SchedulerUtils.checkExistModule(dependentTask.isPlugin(),
									dependentTask.getModuleId(),
									dependentTask.getClassName(),
									dependentTask.getParams())) {
								dependentTask.setTaskStatus(TaskStatus.DISABLE);
							}
						}
					}

					int taskId = rs.getInt("st.id");
					PackageTaskData packageTaskData = new PackageTaskData()
							.setId(taskId)
							.setMonth(rs.getInt("st.mm"))
							.setDay(rs.getInt("st.dm"))
							.setDayOfWeek(rs.getInt("st.dw"))
							.setHour(rs.getInt("st.hh"))
							.setMin(rs.getLong("st.min"))
							.setPeriod(new Period(
									TimeUtils.convertTimestampToDate(rs.getTimestamp("st.date1")),
									TimeUtils.convertTimestampToDate(rs.getTimestamp("st.date2"))))
							.setTaskStatus(TaskStatus.getTaskStatus(rs.getInt("st.status")))
							.setPriority(rs.getInt("st.prior"))
							.setComment(rs.getString("st.comment"))
							.setDependentTasks(dependentTaskList)
						;
					// The filter also runs against the legacy-converted list, so old single-task
					// rows are excluded by module in the same way as JSON ones.
					if (componentId == -2
							|| dependentTaskList.stream()
									.filter(task -> task.getModuleId() == componentId && task.isPlugin() == plugin)
									.count() == 0) {

						packageTaskDatas.add(packageTaskData);
					}
				}
			}
		}
		return packageTaskDatas;
	}

	public List<IdTitle> getTaskList() throws SQLException {
		List<IdTitle> result = new ArrayList<>();
		String query = "SELECT * FROM " + TASK_TABLE_NAME + " ORDER BY id";
		try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
			while(rs.next()) {
				int taskId = rs.getInt("id");
				String dependentTasks = rs.getString("dependent_tasks");
				// A blank dependent_tasks column counts as one task, the legacy single-task row.
				// So that row is titled "Задач: 1", and a JSON array of three entries on id 7
				// gives "[#7] Пакетное задание (Задач: 3)".
				List<DependentTask> dependentTaskList = Utils.notBlankString(dependentTasks)
						? DependentTask.fromJSONArray(new JSONArray(dependentTasks))
						: Arrays.asList(new DependentTask());
				result.add(new IdTitle()
						.setId(taskId)
						.setTitle("[#" + taskId + "] Пакетное задание (Задач: " + dependentTaskList.size() + ")"));
			}
		}
		return result;
	}

	/**
	 * New rows are always written in package format. The legacy columns are fixed to class_id -1
	 * and empty strings, so getPackageTasks reads them only through the JSON. The task's period
	 * must be non-null. The generated key is written back into the task's id.
	 */
	public void addTask(PackageTaskData task) throws SQLException {
		String query = "INSERT INTO " + TASK_TABLE_NAME + " " +
				"SET mm=?, dm=?, dw=?, hh=?, min=?, date1=?, date2=?, prior=?, status=?, comment=?, class_id=-1, class='', module_id='', params='', dependent_tasks=?";
		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;
			ps.setLong(index++, task.getMonth());
			ps.setLong(index++, task.getDay());
			ps.setLong(index++, task.getDayOfWeek());
			ps.setLong(index++, task.getHour());
			ps.setLong(index++, task.getMin());
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateFrom()));
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateTo()));
			ps.setInt(index++, task.getPriority());
			ps.setInt(index++, task.getTaskStatus().getStatus());
			ps.setString(index++, task.getComment());
			// A null or empty subtask list is stored as an empty string, which getPackageTasks
			// reads back as an empty list because the class columns are blank.
			ps.setString(index++, Utils.notEmptyCollection(task.getDependentTasks()) ? DependentTask.toJSONArray(task.getDependentTasks()).toString() : "");
			ps.executeUpdate();
			task.setId(ServerUtils.lastInsertId(ps));
		}
	}

	/**
	 * Clearing the legacy columns on every update means that saving an old single-task row turns
	 * it into a pure package row.
	 */
	public void updateTask(PackageTaskData task) throws SQLException {
		String query = "UPDATE " + TASK_TABLE_NAME + " " +
				"SET mm=?, dm=?, dw=?, hh=?, min=?, date1=?, date2=?, prior=?, status=?, comment=?, dependent_tasks=?, " +
				"class_id=?, class=?, module_id=?, params=? " +
				"WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement(query);) {
			int index = 1;
			ps.setLong(index++, task.getMonth());
			ps.setLong(index++, task.getDay());
			ps.setLong(index++, task.getDayOfWeek());
			ps.setLong(index++, task.getHour());
			ps.setLong(index++, task.getMin());
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateFrom()));
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateTo()));
			ps.setInt(index++, task.getPriority());
			ps.setInt(index++, task.getTaskStatus().getStatus());
			ps.setString(index++, task.getComment());
			ps.setString(index++, Utils.notEmptyCollection(task.getDependentTasks()) ? DependentTask.toJSONArray(task.getDependentTasks()).toString() : "");
			// пакетная задача не имеет ссылки на стандартную
			ps.setInt(index++, -1);
			ps.setString(index++, "");
			ps.setString(index++, "");
			ps.setString(index++, "");
			ps.setInt(index++, task.getId());
			ps.executeUpdate();
		}
	}

	public void deleteTask(int taskId) throws SQLException {
		String query = "DELETE FROM " + TASK_TABLE_NAME + " " +
				"WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			int index = 1;
			ps.setInt(index++, taskId);
			ps.executeUpdate();
		}
	}

	/**
	 * The queue is ordered by the executed flag and then by id, so entries with executed 0 come
	 * before those with 1. Only the value 1 maps to true.
	 */
	public List<RunningTask> getRunningTaskList() throws BGException {
		List<RunningTask> result = new ArrayList<>();

		try {
			try (PreparedStatement ps = con.prepareStatement(
				"SELECT id, description, executed, start_time " +
					" FROM " + QUEUE_TABLE + " " +
					"ORDER BY executed, id"
			)) {

				try (ResultSet rs = ps.executeQuery()) {
					while(rs.next()) {
						RunningTask task = new RunningTask();
						task.setId(rs.getInt("id"));
						task.setDescription(rs.getString("description"));
						task.setExecuted(rs.getInt("executed") == 1);
						task.setStartTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("start_time")));
						result.add(task);
					}
				}
			}
		} catch (SQLException ex){
			throw new BGException(ex);
		}
	  return result;
	}

	/**
	 * Only rows with amount above zero are returned, so exhausted periodic entries are skipped.
	 */
	public List<PeriodicTask> getPeriodicTaskList() throws BGException {
		List<PeriodicTask> result = new ArrayList<>();
		try {
			String query = "SELECT * FROM " + PERIODIC_TASK_TABLE + " WHERE amount>0";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				PeriodicTask task = new PeriodicTask();
				task.setId(rs.getInt("id"));
				task.setDescription(rs.getString("description"));
				task.setAmount(rs.getInt("amount"));
				result.add(task);
			}
			rs.close();
			ps.close();
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
		return result;
	}

	/**
	 * Removes a single queue entry by its id. A missing id simply deletes nothing.
	 */
	public void deleteCurrentRunTask(int taskId) throws BGException {
		try {
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + QUEUE_TABLE + " WHERE id=?")) {
				ps.setInt(1, taskId);
				ps.executeUpdate();
			}
		} catch (SQLException ex){
			throw new BGException(ex);
		}
	}

	/**
	 * Results go into the caller's SearchResult: rows are appended to its list and the total count
	 * is set on its page. Start and finish are compared as epoch milliseconds. The upper bound
	 * uses the day after dateTo, so the whole dateTo day is included. A taskId of 0 or less
	 * returns the log for all tasks.
	 */
	public void getTaskLog(int taskId, SearchResult<SchedulerTaskLog> searchResult) throws BGException {
	    List<SchedulerTaskLog> result = searchResult.getList();
		Period period = searchResult.getPeriod();
		Page page = searchResult.getPage();

	    String query = "SELECT SQL_CALC_FOUND_ROWS tl.* FROM " + TASK_LOG_TABLE + " tl ";

		// The conditions are appended in the same order as the binds below. Adding or reordering
		// one requires the matching change in both places.
		String whereClause = " WHERE true"
				+ (period != null && period.getDateFrom() != null ? " AND start>=?" : "")
				+ (period != null && period.getDateTo() != null ? " AND finish<?" : "")
				+ (taskId > 0 ? " AND task_id=?" : "");

		// The limit clause comes from the page. SQL_CALC_FOUND_ROWS still lets the total ignore
		// it.
		query += whereClause + Page.toSqlLimit(page);

		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;
			if (period != null && period.getDateFrom() != null) {
				ps.setLong(index++, period.getDateFrom().getTime());
			}
			if (period != null && period.getDateTo() != null) {
				ps.setLong(index++, TimeUtils.getNextDay(period.getDateTo()).getTime());
			}
			if (taskId > 0) {
				ps.setInt(index++, taskId);
			}

			try (ResultSet rs = ps.executeQuery()) {
				while(rs.next()) {
					SchedulerTaskLog taskLogItem = new SchedulerTaskLog()
							.setId(rs.getInt("tl.id"))
							.setStartTime(rs.getLong("tl.start"))
							.setFinishTime(rs.getLong("tl.finish"))
							.setTaskId(rs.getInt("tl.task_id"))
							.setTaskTitle(rs.getString("task_title"));

					result.add(taskLogItem);
				}
			}
			// The found-rows count must be read on the same connection right after the select,
			// before any other query replaces it.
			Page.setRecordCount(page, ServerUtils.foundRows(con));
		} catch (SQLException e) {
			throw new BGException("Произошла ошибка при получении статистики планировщика", e);
		}
	}

	/**
	 * Each call inserts a new log row rather than changing an existing one, and the generated key
	 * is stored in the log's id.
	 */
	public void updateTaskLog(SchedulerTaskLog taskLog) throws BGException {
		String query = "INSERT INTO " + TASK_LOG_TABLE + " SET task_id=?, start=?, finish=?, task_title=?";
		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;
			ps.setInt(index++, taskLog.getTaskId());
			ps.setLong(index++, taskLog.getStartTime());
			ps.setLong(index++, taskLog.getFinishTime());
			ps.setString(index++, taskLog.getTaskTitle());
			ps.executeUpdate();
			taskLog.setId(ServerUtils.lastInsertId(ps));
		} catch (SQLException e) {
			throw new BGException("Произошла ошибка при вставке информации о работе задачи", e);
		}
	}

	/**
	 * Deletes log rows that point to a package task which no longer exists. Rows with task_id 0
	 * are kept, since the condition skips them. The ids are collected first and then removed with
	 * a single IN list built from the integers read.
	 */
	public void deleteTaskLog() throws BGException {
		try (Statement statement = con.createStatement()) {
			List<Integer> ids = new ArrayList<>();
			String query = "SELECT l.id FROM " +
					"scheduled_task_log AS l LEFT JOIN scheduled_tasks AS t ON l.task_id=t.id " +
					"WHERE l.task_id<>0 AND t.id IS NULL";

			try (ResultSet rs = statement.executeQuery(query)) {
				while(rs.next()) {
					ids.add(rs.getInt(1));
				}
			}
			// An empty IN list would be invalid SQL, so the delete runs only when at least one
			// orphan was found.
			if (!ids.isEmpty()) {
				statement.execute("DELETE FROM " + TASK_LOG_TABLE + " WHERE id IN ( " + Utils.toString(ids) + " )");
			}
		} catch (SQLException e) {
			throw new BGException("Произошла ошибка при чистке лога запусков задач планировщика", e);
		}
	}
}
