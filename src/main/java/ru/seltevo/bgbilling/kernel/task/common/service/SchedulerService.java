package ru.seltevo.bgbilling.kernel.task.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;

/**
 * Плановые задания планировщика (таблица scheduled_tasks).
 */
@WebService
public interface SchedulerService
{
	/**
	 * Все задания с их задачами.
	 */
	@WebMethod
	List<PackageTaskData> getPackageTasks()
		throws BGException;

	/**
	 * Сохранение задания; код 0 и меньше - новое, ему даётся код.
	 */
	@WebMethod
	void updateTask( @WebParam(name = "task") PackageTaskData task )
		throws BGException;

	/**
	 * Deletes the package task by id; the panel reloads its table afterwards.
	 */
	@WebMethod
	void deleteTask( @WebParam(name = "taskId") int taskId )
		throws BGException;
}
