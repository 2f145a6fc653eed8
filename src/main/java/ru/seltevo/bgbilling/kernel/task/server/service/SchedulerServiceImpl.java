/*
 * Web service endpoint that lists, saves and deletes scheduled package tasks. Each call builds a
 * new SchedulerDao on the service connection and runs its work through the tryReturn or tryCall
 * helpers inherited from AbstractService. When saving, the task's id decides between an insert and
 * an update, so the caller marks a new task with id 0 or less.
 */
package ru.seltevo.bgbilling.kernel.task.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.bgbilling.kernel.task.server.dao.SchedulerDao;

/**
 * Плановые задания через {@link SchedulerDao}; планировщик читает их заново каждую минуту.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService")
public class SchedulerServiceImpl
	extends AbstractService
	implements SchedulerService
{
	@Override
	public List<PackageTaskData> getPackageTasks()
		throws BGException
	{
		// -2 - задания всех модулей
		return tryReturn( () -> new SchedulerDao( getConnection() ).getPackageTasks( -2, false ) );
	}

	@Override
	public void updateTask( PackageTaskData task )
		throws BGException
	{
		tryCall( () -> {
			SchedulerDao dao = new SchedulerDao( getConnection() );
			// An id above zero is treated as an existing row and updated; zero or a negative id
			// goes to addTask as a new task.
			if( task.getId() > 0 )
			{
				dao.updateTask( task );
			}
			else
			{
				dao.addTask( task );
			}
		} );
	}

	@Override
	public void deleteTask( int taskId )
		throws BGException
	{
		tryCall( () -> new SchedulerDao( getConnection() ).deleteTask( taskId ) );
	}
}
