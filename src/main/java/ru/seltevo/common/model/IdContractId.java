package ru.seltevo.common.model;

/**
 * Элемент с кодом, относящийся к договору.
 */
public class IdContractId
	extends Id
{
	private int contractId;

	public int getContractId()
	{
		return contractId;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public IdContractId setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}
}
