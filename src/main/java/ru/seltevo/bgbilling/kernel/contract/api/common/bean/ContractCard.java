/*
 * Carries a card's id and title. Unlike the IdTitle-based beans beside it, the id is a String, and
 * both setters return the card so calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Карточка договора (шаблон печатной формы): код и название.
 */
public class ContractCard
{
	private String id;
	private String title;

	public String getId()
	{
		return id;
	}

	public ContractCard setId( String id )
	{
		this.id = id;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public ContractCard setTitle( String title )
	{
		this.title = title;
		return this;
	}
}
