package ru.seltevo.bgbilling.kernel.event.events;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос одного компонента сервера к другим ({@link EventProcessor#doCrossComponentQuery}):
 * слушатель компонента, которому адресован запрос, кладёт ответ под именем своего компонента.
 */
public class CrossComponentQueryEvent
	extends Event
{
	private final String componentName;
	private final String queryName;
	private final Object[] params;
	/**
	 * LinkedHashMap keeps answers in the order components replied; a second answer under the same
	 * component name replaces the first.
	 */
	private final Map<String, Object> result = new LinkedHashMap<>();

	public CrossComponentQueryEvent( String componentName, int moduleId, String queryName, Object... params )
	{
		// Contract -1 and user 0: the query belongs to no contract and no operator.
		super( moduleId, -1, 0 );
		this.componentName = componentName;
		this.queryName = queryName;
		this.params = params;
	}

	/**
	 * Компонент, которому адресован запрос; null - любой.
	 */
	public String getComponentName()
	{
		return componentName;
	}

	public String getQueryName()
	{
		return queryName;
	}

	public Object[] getParams()
	{
		return params;
	}

	/**
	 * Ответы по именам ответивших компонентов.
	 */
	public Map<String, Object> getResult()
	{
		return result;
	}

	public void setResult( String component, Object value )
	{
		result.put( component, value );
	}
}
