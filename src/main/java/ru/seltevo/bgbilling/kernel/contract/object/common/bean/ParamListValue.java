package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Значение спискового параметра объекта: код значения из справочника (ListValue).
 */
public class ParamListValue
	extends ParamValue
{
	/**
	 * When read by rs.getInt, an SQL NULL gives 0.
	 */
	private int value;

	public int getValue()
	{
		return value;
	}

	public void setValue( int value )
	{
		this.value = value;
	}
}
