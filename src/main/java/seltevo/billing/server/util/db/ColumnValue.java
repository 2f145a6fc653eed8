package seltevo.billing.server.util.db;

/**
 * Значение колонки при копировании записей таблицы: либо значение параметра запроса ("?"), либо
 * готовое выражение SQL, которое подставляется в текст запроса как есть (например "NULL" или "''").
 */
public class ColumnValue
{
	private final boolean parameter;
	private final Object value;

	/**
	 * @param parameter true - value передаётся параметром запроса, false - value - выражение SQL
	 * @param value значение или выражение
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
