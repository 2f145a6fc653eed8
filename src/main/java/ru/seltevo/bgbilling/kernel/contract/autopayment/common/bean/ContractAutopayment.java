/*
 * Holds one module's autopayment permission for one contract, plus the user who last changed it.
 * Each setter returns the same object, so a row can be filled in one chained expression, as the
 * manager's search does.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

/**
 * Разрешение автоплатежа модуля для договора и пользователь, который его изменил.
 */
public class ContractAutopayment
{
	private int contractId;
	private int moduleId;
	private boolean enabled;
	private int userId;

	public int getContractId()
	{
		return contractId;
	}

	public ContractAutopayment setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public ContractAutopayment setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
		return this;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public ContractAutopayment setEnabled( boolean enabled )
	{
		this.enabled = enabled;
		return this;
	}

	public int getUserId()
	{
		return userId;
	}

	public ContractAutopayment setUserId( int userId )
	{
		this.userId = userId;
		return this;
	}
}
