/*
 * Carries one page of query output back to a caller: the found items together with the terms that
 * selected them (page, sort keys, period), an optional total sum and free string attributes. The
 * constructors only preset the terms; the item list starts empty and is filled by the caller
 * through getList or setList.
 */
package ru.seltevo.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Результат поиска: найденные элементы и условия выборки (страница, сортировка, период), итоговая
 * сумма и дополнительные атрибуты.
 */
public class SearchResult<T>
{
	/**
	 * Starts as an empty mutable list so callers can add items without first setting one.
	 */
	private List<T> list = new ArrayList<>();
	private Page page;
	private String[] sort;
	private Period period;
	private BigDecimal sum;
	/**
	 * Starts as an empty mutable map, which setAttribute writes into directly.
	 */
	private Map<String, String> attributes = new HashMap<>();

	public SearchResult()
	{
	}

	public SearchResult( Page page )
	{
		this.page = page;
	}

	public SearchResult( Page page, String[] sort )
	{
		this.page = page;
		this.sort = sort;
	}

	public SearchResult( Period period, Page page )
	{
		this.period = period;
		this.page = page;
	}

	public SearchResult( Period period, Page page, String[] sort )
	{
		// Delegates to the period-and-page constructor so both period-taking constructors set
		// those fields the same way.
		this( period, page );
		this.sort = sort;
	}

	public List<T> getList()
	{
		return list;
	}

	public void setList( List<T> list )
	{
		this.list = list;
	}

	public Page getPage()
	{
		return page;
	}

	public void setPage( Page page )
	{
		this.page = page;
	}

	/**
	 * Ключи сортировки, каждый вида "поле" или "поле desc".
	 */
	public String[] getSort()
	{
		return sort;
	}

	public void setSort( String[] sort )
	{
		this.sort = sort;
	}

	public Period getPeriod()
	{
		return period;
	}

	public void setPeriod( Period period )
	{
		this.period = period;
	}

	public BigDecimal getSum()
	{
		return sum;
	}

	public void setSum( BigDecimal sum )
	{
		this.sum = sum;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public void setAttributes( Map<String, String> attributes )
	{
		this.attributes = attributes;
	}

	public void setAttribute( String key, String value )
	{
		attributes.put( key, value );
	}
}
