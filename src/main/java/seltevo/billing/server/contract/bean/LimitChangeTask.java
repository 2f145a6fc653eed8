/*
 * Holds a scheduled change to a contract's limit: a date, the user, a delta sum, an automatic-mode
 * status that starts as ON, and a flag for whether the contract created it. The setters return
 * this as LimitChangeTask so calls can be chained, except setCreateByContract.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.common.model.IdContractId;

public final class LimitChangeTask extends IdContractId
{
	private Date date;
	private int userId;
	private BigDecimal sum;
	private ContractLimitAvtoStatus status = ContractLimitAvtoStatus.ON;
	private boolean createByContract;

	/**
	 * Overridden only to narrow the return type, so a chain that starts with setId keeps
	 * LimitChangeTask's own setters.
	 */
	@Override
	public LimitChangeTask setId(int id)
	{
		super.setId(id);
		return this;
	}

	@Override
	public LimitChangeTask setContractId(int contractId)
	{
		super.setContractId(contractId);
		return this;
	}

	public Date getDate()
	{
		return date;
	}

	public LimitChangeTask setDate(Date date)
	{
		this.date = date;
		return this;
	}

	public int getUserId()
	{
		return userId;
	}

	public LimitChangeTask setUserId(int userId)
	{
		this.userId = userId;
		return this;
	}

	/**
	 * Returns the field named sum; the accessor names present it as a change in the limit, not an
	 * absolute value.
	 */
	public BigDecimal getDeltaSum()
	{
		return sum;
	}

	public LimitChangeTask setDeltaSum(BigDecimal sum)
	{
		this.sum = sum;
		return this;
	}

	public ContractLimitAvtoStatus getStatus()
	{
		return status;
	}

	public LimitChangeTask setStatus(ContractLimitAvtoStatus status)
	{
		this.status = status;
		return this;
	}

	public boolean isCreateByContract()
	{
		return createByContract;
	}

	/**
	 * Returns void, unlike the other setters, so it ends a chain.
	 */
	public void setCreateByContract(boolean createByContract)
	{
		this.createByContract = createByContract;
	}
}
