package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Тип объекта договора как спецификация сущности (справочник ContractObjectTypeDao): тот же
 * {@link ObjectType}, шаблон названия и модули которого названы здесь по-своему.
 */
public class ContractObjectType
	extends ObjectType
{
	@Override
	public ContractObjectType setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractObjectType setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	@Override
	public ContractObjectType setComment( String comment )
	{
		super.setComment( comment );
		return this;
	}

	@Override
	public ContractObjectType setHidden( boolean hidden )
	{
		super.setHidden( hidden );
		return this;
	}

	/**
	 * См. {@link #getNameMakros()}.
	 */
	public String getEntityTitleMacros()
	{
		return getNameMakros();
	}

	public ContractObjectType setEntityTitleMacros( String entityTitleMacros )
	{
		setNameMakros( entityTitleMacros );
		return this;
	}

	/**
	 * См. {@link #getModuleList()}.
	 */
	public Set<Integer> getModuleIds()
	{
		// Builds a new set on each call. Duplicates collapse, first-seen order is kept, and
		// changes to the result never reach the type.
		return new LinkedHashSet<>( getModuleList() );
	}

	public ContractObjectType setModuleIds( Set<Integer> moduleIds )
	{
		// Copies into a new list, so later changes to the passed set are not seen. A null set
		// fails here.
		setModuleList( new ArrayList<>( moduleIds ) );
		return this;
	}
}
