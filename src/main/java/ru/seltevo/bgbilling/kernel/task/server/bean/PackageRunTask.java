package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;

/**
 * Запуск планового задания в очереди: задачи задания исполняются по порядку, каждая со своими
 * модулем и параметрами, изменения каждой фиксируются после неё; ошибка задачи прерывает запуск,
 * следующие задачи от неё зависят. Запуск задания в очереди один, и пока он исполняется, следующий
 * ждёт.
 */
public class PackageRunTask
    extends RunTask
{
    private static final long serialVersionUID = 1L;

    private final int taskId;

    private final List<DependentTask> dependentTasks;

    public PackageRunTask( TaskData taskData )
    {
        this.taskId = taskData.getId();
        // Copied, so later changes to the task's list do not alter a run that is already queued.
        this.dependentTasks = new ArrayList<>( taskData.getDependentTasks() );
    }

    /**
     * Код планового задания.
     */
    public int getTaskId()
    {
        return taskId;
    }

    @Override
    public String getDescription()
    {
        return "[#" + taskId + "] Пакетное задание (Задач: " + dependentTasks.size() + ")";
    }

    @Override
    public String getUniqueKeyQueue()
    {
        // Keyed by task id only, so at most one run of this task stays in the queue.
        return "package:" + taskId;
    }

    @Override
    public String getUniqueKeyParallel()
    {
        // The same key as the queue key: a second run of this task waits while one is executing.
        return "package:" + taskId;
    }

    @Override
    public void run( Connection con )
        throws Exception
    {
        for( DependentTask dependentTask : dependentTasks )
        {
            // A new instance per dependent task, so module and params never carry over between
            // tasks.
            RunTask task = DynamicClassManager.getInstance().newInstance( RunTask.class, dependentTask.getClassName() );
            task.setModuleId( dependentTask.getModuleId() );
            task.setParams( dependentTask.getParams() );
            task.run( con );
            // Committed after each task: an exception from a later task leaves earlier tasks'
            // changes in place and ends the loop.
            con.commit();
        }
    }
}
