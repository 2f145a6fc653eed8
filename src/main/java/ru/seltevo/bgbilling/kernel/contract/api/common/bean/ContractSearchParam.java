/*
 * Holds the conditions of one contract search, filled through chained setters and read by whatever
 * runs the query. A fresh object describes an open search: face type -1, every flag false, no
 * labels, no page and an empty, mutable list of attribute filters. The bean keeps no logic of its
 * own, so agreement between fields, such as labels and inAllLabels, is up to the code that reads
 * it.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Условия поиска договоров.
 */
public class ContractSearchParam
{
	/** Код договора; 0 - любой. */
	private int contractId;
	/**
	 * Title and comment stay null until set; this class neither trims nor checks them.
	 */
	private String contractTitle;
	private String contractComment;
	/** Тип лица: 0 - физическое, 1 - юридическое, -1 - любое. */
	private int faceType = -1;
	/**
	 * All three flags start false, and each is changed only by its own setter.
	 */
	private boolean showSubContracts;
	private boolean showClosed;
	private boolean showHidden;
	/** Коды меток договора. */
	private Set<Integer> contractLabelsIds;
	/** true - договор должен иметь все метки, false - хотя бы одну. */
	private boolean inAllLabels;
	/** Фильтры по параметрам договора. */
	private List<FilterEntityAttr> entityFilter = new ArrayList<>();
	/**
	 * Null until setPage is called; no default page is created here.
	 */
	private Page page;

	public int getContractId()
	{
		return contractId;
	}

	public ContractSearchParam setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public ContractSearchParam setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
		return this;
	}

	public String getContractComment()
	{
		return contractComment;
	}

	public ContractSearchParam setContractComment( String contractComment )
	{
		this.contractComment = contractComment;
		return this;
	}

	public int getFaceType()
	{
		return faceType;
	}

	public ContractSearchParam setFaceType( int faceType )
	{
		this.faceType = faceType;
		return this;
	}

	public boolean isShowSubContracts()
	{
		return showSubContracts;
	}

	public ContractSearchParam setShowSubContracts( boolean showSubContracts )
	{
		this.showSubContracts = showSubContracts;
		return this;
	}

	public boolean isShowClosed()
	{
		return showClosed;
	}

	public ContractSearchParam setShowClosed( boolean showClosed )
	{
		this.showClosed = showClosed;
		return this;
	}

	public boolean isShowHidden()
	{
		return showHidden;
	}

	public ContractSearchParam setShowHidden( boolean showHidden )
	{
		this.showHidden = showHidden;
		return this;
	}

	/**
	 * Null unless set: unlike entityFilter, this set has no default, so readers must handle null.
	 */
	public Set<Integer> getContractLabelsIds()
	{
		return contractLabelsIds;
	}

	public ContractSearchParam setContractLabelsIds( Set<Integer> contractLabelsIds )
	{
		this.contractLabelsIds = contractLabelsIds;
		return this;
	}

	public boolean isInAllLabels()
	{
		return inAllLabels;
	}

	public ContractSearchParam setInAllLabels( boolean inAllLabels )
	{
		this.inAllLabels = inAllLabels;
		return this;
	}

	/**
	 * Returns the stored list itself, so adding to it changes this object's filters.
	 */
	public List<FilterEntityAttr> getEntityFilter()
	{
		return entityFilter;
	}

	/**
	 * Replaces the default list outright; passing null makes getEntityFilter return null.
	 */
	public ContractSearchParam setEntityFilter( List<FilterEntityAttr> entityFilter )
	{
		this.entityFilter = entityFilter;
		return this;
	}

	public Page getPage()
	{
		return page;
	}

	public ContractSearchParam setPage( Page page )
	{
		this.page = page;
		return this;
	}
}
