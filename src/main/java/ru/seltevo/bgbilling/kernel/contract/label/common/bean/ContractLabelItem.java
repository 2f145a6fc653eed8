/*
 * Node of the label tree: an id and title from IdTitle, a kind that defaults to ITEM, and a list
 * of child nodes that starts empty. The id and title setters are overridden only so that they
 * return this type for chaining. Sorting compares titles alone, with null titles first.
 */
package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка договора; метки упорядочиваются по названию.
 */
public class ContractLabelItem
	extends IdTitle
	implements Comparable<ContractLabelItem>
{
	/**
	 * Equal titles compare as 0 even when the ids differ, so a sorted set would merge such labels.
	 */
	private static final Comparator<ContractLabelItem> ORDER =
		Comparator.comparing( ContractLabelItem::getTitle, Comparator.nullsFirst( Comparator.naturalOrder() ) );

	private ContractLabelType contractLabelType = ContractLabelType.ITEM;
	private List<ContractLabelItem> children = new ArrayList<>();

	public ContractLabelType getContractLabelType()
	{
		return contractLabelType;
	}

	public ContractLabelItem setContractLabelType( ContractLabelType contractLabelType )
	{
		this.contractLabelType = contractLabelType;
		return this;
	}

	/**
	 * Элементы, лежащие в этом разделе.
	 */
	public List<ContractLabelItem> getChildren()
	{
		return children;
	}

	public ContractLabelItem setChildren( List<ContractLabelItem> children )
	{
		this.children = children;
		return this;
	}

	@Override
	public ContractLabelItem setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractLabelItem setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	@Override
	public int compareTo( ContractLabelItem item )
	{
		return ORDER.compare( this, item );
	}
}
