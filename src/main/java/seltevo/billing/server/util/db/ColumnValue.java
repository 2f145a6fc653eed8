package seltevo.billing.server.util.db;

/**
 * Значение колонки при копировании записей таблицы; в запрос оно передаётся параметром ("?").
 */
public class ColumnValue
{
	private final Object value;

	/**
	 * @param parameter передать value параметром запроса; вызывающие передают true, и другого
	 * способа подстановки нет
	 * @param value значение колонки
	 */
	public ColumnValue( boolean parameter, Object value )
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}
}
