package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Перенос объекта objectId с договора contractId на договор toContractId (0 - объект удалён):
 * модули переносят свои данные объекта; ошибка обработчика отменяет перенос.
 */
public class ObjectMoveEvent
	extends Event
{
	private final int objectId;
	private final int toContractId;

	public ObjectMoveEvent( int userId, int contractId, int objectId, int toContractId )
	{
		// contractId is the source contract; the target stays 0 when the object is deleted rather
		// than moved.
		super( 0, contractId, userId );
		this.objectId = objectId;
		this.toContractId = toContractId;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public int getToContractId()
	{
		return toContractId;
	}
}
