package seltevo.billing.module.contract;

/**
 * Строка таблицы параметров договора: параметр (код, тип, название) и его значение текстом.
 */
public class ContractParameterTableRow
{
	private final int parameterId;
	private final int parameterType;
	private final String title;
	private final String value;

	/**
	 * The value is kept as loaded; edits in TableContractParameters change only its own value
	 * list, never this row.
	 */
	public ContractParameterTableRow( int parameterId, int parameterType, String title, String value )
	{
		this.parameterId = parameterId;
		this.parameterType = parameterType;
		this.title = title;
		this.value = value;
	}

	public int getParameterId()
	{
		return parameterId;
	}

	/**
	 * Код типа параметра (1 - текст, 5 - флаг, 6 - дата, ...).
	 */
	public int getParameterType()
	{
		return parameterType;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Значение текстом; пустая строка - значения нет.
	 */
	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
