/*
 * Date kind of ParamValue; ParamValueManager stores here the java.sql.Date read from
 * object_param_value_date, or null.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;

/**
 * Значение параметра-даты объекта.
 */
public class ParamDateValue
	extends ParamValue
{
	private Date value;

	public Date getValue()
	{
		return value;
	}

	public void setValue( Date value )
	{
		this.value = value;
	}
}
