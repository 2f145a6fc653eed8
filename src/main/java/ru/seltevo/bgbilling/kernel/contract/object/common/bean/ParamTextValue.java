/*
 * Text kind of ParamValue, holding the value column of object_param_value_text as
 * ParamValueManager reads it, null included.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Значение текстового параметра объекта.
 */
public class ParamTextValue
	extends ParamValue
{
	private String value;

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
