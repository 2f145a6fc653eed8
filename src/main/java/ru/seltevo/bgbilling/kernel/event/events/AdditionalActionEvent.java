package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.ParameterMap;

/**
 * Выполнение дополнительного действия actionId договора contractId пользователем userId с
 * параметрами params (могут быть не заданы); слушатель, выполнивший действие, записывает в
 * событие отчёт.
 */
public class AdditionalActionEvent
	extends Event
{
	private final int actionId;
	/**
	 * Null until set. Actions without parameters leave it null.
	 */
	private ParameterMap params;
	/**
	 * Null until a listener performs the action.
	 */
	private String report;

	public AdditionalActionEvent( int contractId, int actionId, int userId )
	{
		// The module is 0.
		super( 0, contractId, userId );
		this.actionId = actionId;
	}

	public int getActionId()
	{
		return actionId;
	}

	public ParameterMap getParams()
	{
		return params;
	}

	public void setParams( ParameterMap params )
	{
		this.params = params;
	}

	public String getReport()
	{
		return report;
	}

	public void setReport( String report )
	{
		this.report = report;
	}
}
