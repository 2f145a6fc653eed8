/*
 * Holds a script attached to a contract for a period: the link's own code, the contract and script
 * codes, the script title, a free comment and the Period. Each setter returns this, so a record
 * can be built in one chained expression, e.g. new
 * ContractScript().setContractId(5).setScriptId(2).setPeriod(period).
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import ru.seltevo.common.model.Period;

/**
 * Скрипт, подключённый к договору на период: код подключения, скрипт (код и название) и
 * комментарий.
 */
public class ContractScript
{
	/**
	 * Code of the contract-script link itself, separate from scriptId.
	 */
	private int id;
	private int contractId;
	private int scriptId;
	/**
	 * Title for scriptId, as getScript documents, not the script text.
	 */
	private String script;
	private String comment;
	private Period period;

	public int getId()
	{
		return id;
	}

	public ContractScript setId( int id )
	{
		this.id = id;
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public ContractScript setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getScriptId()
	{
		return scriptId;
	}

	public ContractScript setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
		return this;
	}

	/**
	 * Название скрипта.
	 */
	public String getScript()
	{
		return script;
	}

	public ContractScript setScript( String script )
	{
		this.script = script;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ContractScript setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public Period getPeriod()
	{
		return period;
	}

	public ContractScript setPeriod( Period period )
	{
		this.period = period;
		return this;
	}
}
