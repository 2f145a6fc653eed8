/*
 * Plain bean describing one contract parameter, on top of the id and title from IdTitle.
 * ContractParameterPrefDao fills it from a row and writes it back. That DAO packs history, write,
 * read and alwaysVisible into the flags bits 1, 2, 4 and 8.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Параметр договора (строка таблицы contract_parameters_pref) в прежнем виде: тип, порядок и
 * признаки ведения истории и доступа абонента.
 */
public class ContractParameterPref
	extends IdTitle
{
	/**
	 * The default is TYPE_UNKNOWN, so a bean that is never given a type reports the unknown type.
	 */
	private ContractParameterPrefType type = ContractParameterPrefType.TYPE_UNKNOWN;

	/**
	 * This is the position in ascending order. ContractParameterPrefDao gives a new parameter the
	 * current maximum plus 1 and does not write it when updating an existing parameter.
	 */
	private int sort;

	private String script;

	private boolean history;

	/** Абонент может изменять значение. */
	private boolean write;

	/** Абонент видит значение. */
	private boolean read;

	/**
	 * Bit 8 of flags.
	 */
	private boolean alwaysVisible;

	public ContractParameterPrefType getType()
	{
		return type;
	}

	public void setType( ContractParameterPrefType type )
	{
		this.type = type;
	}

	public int getSort()
	{
		return sort;
	}

	public void setSort( int sort )
	{
		this.sort = sort;
	}

	public String getScript()
	{
		return script;
	}

	public void setScript( String script )
	{
		this.script = script;
	}

	public boolean isHistory()
	{
		return history;
	}

	public void setHistory( boolean history )
	{
		this.history = history;
	}

	public boolean isWrite()
	{
		return write;
	}

	public void setWrite( boolean write )
	{
		this.write = write;
	}

	public boolean isRead()
	{
		return read;
	}

	public void setRead( boolean read )
	{
		this.read = read;
	}

	public boolean isAlwaysVisible()
	{
		return alwaysVisible;
	}

	public void setAlwaysVisible( boolean alwaysVisible )
	{
		this.alwaysVisible = alwaysVisible;
	}
}
