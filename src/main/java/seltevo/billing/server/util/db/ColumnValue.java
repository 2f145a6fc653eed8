package seltevo.billing.server.util.db;

/**
 * Значение колонки при копировании записей таблицы: параметр запроса ("?") или готовый текст SQL
 * (например, NULL).
 */
public class ColumnValue
{
	/**
	 * When false, value is put into the SQL text through its string form, with no binding.
	 */
	private final boolean parameter;
	private final Object value;

	/**
	 * @param parameter true - передать value параметром запроса, false - value - текст SQL
	 * @param value значение колонки
	 */
	public ColumnValue( boolean parameter, Object value )
	{
		this.parameter = parameter;
		this.value = value;
	}

	public boolean isParameter()
	{
		return parameter;
	}

	public Object getValue()
	{
		return value;
	}
}
