/*
 * Collects the inputs for creating one contract: pattern, title choice, start date, password,
 * optional link to a super contract, and lists of parameters and tariffs. Every field starts at 0
 * or null, so a caller sets only what it needs through chained setters. The object checks nothing
 * itself; for example, contractSubMode is kept as given even when contractSuperId is 0.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Данные для создания договора по шаблону.
 */
public class ContractCreateData
{
	/** Код шаблона договора (0 - без шаблона). */
	private int patternId;
	/** Название договора; null - название строится по шаблону названия. */
	private String title;
	/** Свой шаблон названия вместо шаблона из шаблона договора. */
	private String customTitle;
	/** Значения для подстановки в шаблон названия. */
	private Map<String, Object> titleParams;
	/**
	 * Stays null unless set; no default start date is chosen here.
	 */
	private Date dateFrom;
	/**
	 * Stored exactly as passed in.
	 */
	private String password;
	/** Код супердоговора, если договор создаётся субдоговором. */
	private int contractSuperId;
	/** Режим субдоговора: 0 - зависимый, 1 - независимый. */
	private int contractSubMode;
	/** Коды параметров, копируемых из супердоговора. */
	private List<Integer> copyParameterIds;
	/** Параметры, устанавливаемые созданному договору. */
	private List<EntityAttr> contractParameters;
	/** Тарифы договора вместо тарифов шаблона. */
	private List<ContractTariff> contractTariffs;

	public int getPatternId()
	{
		return patternId;
	}

	public ContractCreateData setPatternId( int patternId )
	{
		this.patternId = patternId;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public ContractCreateData setTitle( String title )
	{
		this.title = title;
		return this;
	}

	public String getCustomTitle()
	{
		return customTitle;
	}

	public ContractCreateData setCustomTitle( String customTitle )
	{
		this.customTitle = customTitle;
		return this;
	}

	public Map<String, Object> getTitleParams()
	{
		return titleParams;
	}

	/**
	 * The map itself is kept, not a copy, so later changes the caller makes to it show through
	 * getTitleParams.
	 */
	public ContractCreateData setTitleParams( Map<String, Object> titleParams )
	{
		this.titleParams = titleParams;
		return this;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public ContractCreateData setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
		return this;
	}

	public String getPassword()
	{
		return password;
	}

	public ContractCreateData setPassword( String password )
	{
		this.password = password;
		return this;
	}

	public int getContractSuperId()
	{
		return contractSuperId;
	}

	public ContractCreateData setContractSuperId( int contractSuperId )
	{
		this.contractSuperId = contractSuperId;
		return this;
	}

	public int getContractSubMode()
	{
		return contractSubMode;
	}

	/**
	 * Held as int, while Contract.balanceSubMode is a byte, so passing it on needs a narrowing
	 * cast.
	 */
	public ContractCreateData setContractSubMode( int contractSubMode )
	{
		this.contractSubMode = contractSubMode;
		return this;
	}

	public List<Integer> getCopyParameterIds()
	{
		return copyParameterIds;
	}

	/**
	 * Like the other list setters, this keeps the caller's list, so later changes to it are
	 * visible here. Null is accepted and stays null.
	 */
	public ContractCreateData setCopyParameterIds( List<Integer> copyParameterIds )
	{
		this.copyParameterIds = copyParameterIds;
		return this;
	}

	public List<EntityAttr> getContractParameters()
	{
		return contractParameters;
	}

	public ContractCreateData setContractParameters( List<EntityAttr> contractParameters )
	{
		this.contractParameters = contractParameters;
		return this;
	}

	public List<ContractTariff> getContractTariffs()
	{
		return contractTariffs;
	}

	/**
	 * Null, the default, differs from an empty list: an empty list is still a list supplied by the
	 * caller.
	 */
	public ContractCreateData setContractTariffs( List<ContractTariff> contractTariffs )
	{
		this.contractTariffs = contractTariffs;
		return this;
	}
}
