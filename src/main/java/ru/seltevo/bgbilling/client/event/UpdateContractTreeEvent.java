package ru.seltevo.bgbilling.client.event;

/**
 * Данные договора contractId изменились (moduleId - модуль, который их изменил, 0 - ядро): его
 * открытые панели обновляются.
 */
public class UpdateContractTreeEvent
{
	private final int moduleId;
	private final int contractId;

	public UpdateContractTreeEvent( int moduleId, int contractId )
	{
		this.moduleId = moduleId;
		this.contractId = contractId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public int getContractId()
	{
		return contractId;
	}
}
