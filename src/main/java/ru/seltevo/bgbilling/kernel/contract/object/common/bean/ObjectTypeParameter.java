/*
 * Mutable bean for one row of an object type's parameter list: the parameter code, its title and
 * the title of its type, set and read through plain accessors; objectTypeParameterList in
 * ContractObjectService returns a list of these.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Параметр в списке параметров типа объекта: код, название и название типа параметра.
 */
public class ObjectTypeParameter
{
	private int parameterId;
	private String parameterTitle;
	private String parameterTypeTitle;

	public int getParameterId()
	{
		return parameterId;
	}

	public void setParameterId( int parameterId )
	{
		this.parameterId = parameterId;
	}

	public String getParameterTitle()
	{
		return parameterTitle;
	}

	public void setParameterTitle( String parameterTitle )
	{
		this.parameterTitle = parameterTitle;
	}

	public String getParameterTypeTitle()
	{
		return parameterTypeTitle;
	}

	public void setParameterTypeTitle( String parameterTypeTitle )
	{
		this.parameterTypeTitle = parameterTypeTitle;
	}
}
