package ru.seltevo.bgbilling.kernel.contract.object.common.dto;

/**
 * Параметр объекта договора с его значением строкой, для карточки объекта.
 */
public class ContractObjectParameterDTO
{
	private int parameterId;
	/** Код типа параметра (EntitySpecAttrType). */
	private int parameterType;
	private String title;
	/** Значок кнопки истории: "loopa" у параметра с историей, иначе "loopa_fade". */
	private String icon;
	/** Значение; "&lt;СКРЫТО&gt;", если пользователю параметр не виден. */
	private String value;

	/**
	 * JAXB needs this no-argument constructor to build the bean from XML.
	 */
	public ContractObjectParameterDTO()
	{
	}

	/**
	 * The arguments follow the field order. icon and value are stored exactly as passed.
	 */
	public ContractObjectParameterDTO( int parameterId, int parameterType, String title, String icon, String value )
	{
		this.parameterId = parameterId;
		this.parameterType = parameterType;
		this.title = title;
		this.icon = icon;
		this.value = value;
	}

	public int getParameterId()
	{
		return parameterId;
	}

	public void setParameterId( int parameterId )
	{
		this.parameterId = parameterId;
	}

	public int getParameterType()
	{
		return parameterType;
	}

	public void setParameterType( int parameterType )
	{
		this.parameterType = parameterType;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon( String icon )
	{
		this.icon = icon;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
