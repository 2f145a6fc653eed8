/*
 * Flag kind of ParamValue; a NULL value column reads as false, because ResultSet.getBoolean
 * returns false for NULL.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Значение параметра-флага объекта.
 */
public class ParamFlagValue
	extends ParamValue
{
	private boolean value;

	public boolean getValue()
	{
		return value;
	}

	public void setValue( boolean value )
	{
		this.value = value;
	}
}
