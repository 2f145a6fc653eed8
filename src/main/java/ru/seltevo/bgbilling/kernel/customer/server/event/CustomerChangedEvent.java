/*
 * Event for one change to a customer's data, holding the customer id, the changed field's path and
 * its new value; the acting user goes to the Event base, the customer id only to this class.
 */
package ru.seltevo.bgbilling.kernel.customer.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменены данные контрагента: поле fieldKey (путь в данных) получило значение fieldValue.
 */
public class CustomerChangedEvent
	extends Event
{
	private final int customerId;
	private final String fieldKey;
	private final String fieldValue;

	public CustomerChangedEvent( int customerId, int userId, String fieldKey, String fieldValue )
	{
		super( 0, -1, userId );
		this.customerId = customerId;
		this.fieldKey = fieldKey;
		this.fieldValue = fieldValue;
	}

	public int getCustomerId()
	{
		return customerId;
	}

	public String getFieldKey()
	{
		return fieldKey;
	}

	public String getFieldValue()
	{
		return fieldValue;
	}
}
