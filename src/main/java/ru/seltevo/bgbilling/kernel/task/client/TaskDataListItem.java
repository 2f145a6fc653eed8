/*
 * Holds a single DependentTask, fixed at construction, for display as one row of a package task's
 * task list.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;

/**
 * Строка списка задач планового задания.
 */
public class TaskDataListItem
{
	private final DependentTask dependentTask;

	public TaskDataListItem( DependentTask dependentTask )
	{
		this.dependentTask = dependentTask;
	}

	public DependentTask getDependentTask()
	{
		return dependentTask;
	}
}
