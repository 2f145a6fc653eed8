/*
 * Request bean for DataSourceService.getData with chainable setters; params maps a parameter name
 * to its text value and starts empty, and page stays null until set.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.model.Page;

/**
 * Параметры выборки таблицы с сервера: договор, именованные параметры источника данных и страница.
 */
public class BGUTableParams
{
	private int contractId;
	private Map<String, String> params = new HashMap<>();
	private Page page;

	public int getContractId()
	{
		return contractId;
	}

	public BGUTableParams setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public Map<String, String> getParams()
	{
		return params;
	}

	public BGUTableParams setParams( Map<String, String> params )
	{
		this.params = params;
		return this;
	}

	/**
	 * Параметр name источника данных (хранится строкой).
	 */
	public BGUTableParams addParam( String name, Object value )
	{
		// String.valueOf turns a null value into "null" and a number into its decimal text; a
		// repeated name replaces the earlier value.
		params.put( name, String.valueOf( value ) );
		return this;
	}

	public Page getPage()
	{
		return page;
	}

	public BGUTableParams setPage( Page page )
	{
		this.page = page;
		return this;
	}
}
