package ru.seltevo.bgbilling.kernel.contract.object.common.dto;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;

/**
 * Модуль объекта договора: экземпляр модуля, в котором есть договор объекта и с которым работают
 * объекты его типа, с сущностями модуля, привязанными к объекту.
 */
public class ContractObjectModuleDTO
{
	private int moduleId;
	private String title;
	/** Имя модуля. */
	private String module;
	/** Пакет клиентской части модуля. */
	private String clientPackage;
	/**
	 * Starts as an empty list, so the getter returns null only after setModuleEntities(null). The
	 * setter keeps the given list itself, not a copy.
	 */
	private List<ModuleEntity> moduleEntities = new ArrayList<>();

	public int getModuleId()
	{
		return moduleId;
	}

	/**
	 * Setters return this so a DTO can be built in one chained expression.
	 */
	public ContractObjectModuleDTO setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public ContractObjectModuleDTO setTitle( String title )
	{
		this.title = title;
		return this;
	}

	public String getModule()
	{
		return module;
	}

	public ContractObjectModuleDTO setModule( String module )
	{
		this.module = module;
		return this;
	}

	public String getClientPackage()
	{
		return clientPackage;
	}

	public ContractObjectModuleDTO setClientPackage( String clientPackage )
	{
		this.clientPackage = clientPackage;
		return this;
	}

	public List<ModuleEntity> getModuleEntities()
	{
		return moduleEntities;
	}

	public ContractObjectModuleDTO setModuleEntities( List<ModuleEntity> moduleEntities )
	{
		this.moduleEntities = moduleEntities;
		return this;
	}
}
