package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;

/**
 * Наступило время исполнения отложенной задачи; событие публикует
 * {@link ru.seltevo.bgbilling.kernel.event.worker.BGFutureTaskWorker} в модуле задачи от имени
 * её автора.
 */
public class BGFutureTaskEvent
	extends Event
{
	private final BGFutureTask futureTask;

	public BGFutureTaskEvent( BGFutureTask futureTask )
	{
		// -1: the task does not belong to a contract. The user is the task's author.
		super( futureTask.getModuleId(), -1, futureTask.getCreateUserId() );
		this.futureTask = futureTask;
	}

	public BGFutureTask getFutureTask()
	{
		return futureTask;
	}
}
