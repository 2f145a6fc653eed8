/*
 * Describes one contract search implementation: the inherited code and title, the implementing
 * class, the module title and code, and an enabled flag. Every setter returns this so the bean can
 * be filled in one chain.
 */
package ru.seltevo.bgbilling.kernel.contract.search.common;

import ru.seltevo.common.model.IdTitle;

/**
 * Реализация поиска договоров (таблица contract_search_implementation).
 */
public class SearchImplementation
	extends IdTitle
{
	/** Класс реализации. */
	private String pathToImplClass;
	private String moduleTitle;
	private int moduleId;
	private boolean enable;

	/**
	 * Narrows the return type to SearchImplementation so a chain can start with setId, e.g. new
	 * SearchImplementation().setId(1).setTitle(title).setEnable(true).
	 */
	@Override
	public SearchImplementation setId( int id )
	{
		super.setId( id );
		return this;
	}

	/**
	 * Same narrowing for the title, so the chain keeps the subclass type for the setters that
	 * follow.
	 */
	@Override
	public SearchImplementation setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public String getPathToImplClass()
	{
		return pathToImplClass;
	}

	public SearchImplementation setPathToImplClass( String pathToImplClass )
	{
		this.pathToImplClass = pathToImplClass;
		return this;
	}

	public String getModuleTitle()
	{
		return moduleTitle;
	}

	public SearchImplementation setModuleTitle( String moduleTitle )
	{
		this.moduleTitle = moduleTitle;
		return this;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public SearchImplementation setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
		return this;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public SearchImplementation setEnable( boolean enable )
	{
		this.enable = enable;
		return this;
	}
}
