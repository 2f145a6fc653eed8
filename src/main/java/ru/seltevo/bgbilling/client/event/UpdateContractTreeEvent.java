package ru.seltevo.bgbilling.client.event;

/**
 * Событие шины клиента: данные договора contractId изменены экраном модуля moduleId, и экраны
 * этого договора обновляют свои данные.
 */
public class UpdateContractTreeEvent
{
	private final int moduleId;
	private final int contractId;

	public UpdateContractTreeEvent( int moduleId, int contractId )
	{
		this.moduleId = moduleId;
		// moduleId is the module whose screen made the change, so listeners can tell it apart from
		// their own.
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
