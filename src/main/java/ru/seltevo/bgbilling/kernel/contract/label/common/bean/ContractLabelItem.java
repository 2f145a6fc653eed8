package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

import java.util.Comparator;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка договора; метки упорядочиваются по названию.
 */
public class ContractLabelItem
	extends IdTitle
	implements Comparable<ContractLabelItem>
{
	private static final Comparator<ContractLabelItem> ORDER =
		Comparator.comparing( ContractLabelItem::getTitle, Comparator.nullsFirst( Comparator.naturalOrder() ) );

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
