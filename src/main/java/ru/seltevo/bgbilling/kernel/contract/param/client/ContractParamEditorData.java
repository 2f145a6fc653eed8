package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Данные редактора значения параметра договора: контекст клиента, договор, параметр и, если оно
 * уже известно, значение {@link #value}.
 */
public class ContractParamEditorData
{
	/**
	 * Значение параметра, известное до открытия редактора; null - редактор читает его с сервера.
	 */
	public EntityAttr value;

	/**
	 * Setters return this, so the fields can be set in one chain.
	 */
	private ClientContext clientContext;
	private int contractId;
	private int parameterId;
	private String parameterTitle;
	private EntityType entityType;

	public ClientContext getClientContext()
	{
		return clientContext;
	}

	public ContractParamEditorData setClientContext( ClientContext clientContext )
	{
		this.clientContext = clientContext;
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public ContractParamEditorData setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getParameterId()
	{
		return parameterId;
	}

	public ContractParamEditorData setParameterId( int parameterId )
	{
		this.parameterId = parameterId;
		return this;
	}

	public String getParameterTitle()
	{
		return parameterTitle;
	}

	public ContractParamEditorData setParameterTitle( String parameterTitle )
	{
		this.parameterTitle = parameterTitle;
		return this;
	}

	public EntityType getEntityType()
	{
		return entityType;
	}

	public ContractParamEditorData setEntityType( EntityType entityType )
	{
		this.entityType = entityType;
		return this;
	}

	/**
	 * Сервис договоров ядра.
	 */
	public ContractService getContractService()
	{
		// The port is looked up again on every call. Nothing here keeps it.
		return clientContext.getPort( ContractService.class, 0 );
	}

	/**
	 * Значение параметра: {@link #value}, а если его нет - текущее значение с сервера (null - не задано).
	 */
	public EntityAttr getValue()
		throws Exception
	{
		// A fetched value is kept, so the server is asked once per editor. A null answer is not
		// kept, so an unset parameter is asked for again on each call.
		if( value == null )
		{
			value = getContractService().contractParameterGet( contractId, parameterId );
		}
		return value;
	}
}
