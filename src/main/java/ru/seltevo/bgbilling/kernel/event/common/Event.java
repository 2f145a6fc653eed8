package ru.seltevo.bgbilling.kernel.event.common;

/**
 * Событие сервера: модуль, договор (-1, если событие не относится к договору) и пользователь.
 */
public abstract class Event
{
	private int moduleId;
	/**
	 * -1 means no contract.
	 */
	private int contractId;
	private int userId;

	/**
	 * All fields stay 0.
	 */
	protected Event()
	{
	}

	protected Event( int moduleId, int contractId, int userId )
	{
		this.moduleId = moduleId;
		this.contractId = contractId;
		this.userId = userId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public int getUserId()
	{
		return userId;
	}
}
