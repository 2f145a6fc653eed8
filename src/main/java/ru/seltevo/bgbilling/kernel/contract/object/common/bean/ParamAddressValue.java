/*
 * Address kind of ParamValue; ParamValueManager fills it only from the address column of
 * object_param_value_address.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Значение адресного параметра объекта: адрес строкой.
 */
public class ParamAddressValue
	extends ParamValue
{
	private String address;

	public String getAddress()
	{
		return address;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}
}
