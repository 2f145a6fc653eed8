/*
 * Reads, lists, saves and deletes contract object types through ContractObjectTypeDao. Every
 * method opens its own DAO on the connection given to the constructor and closes it before
 * returning. The manager keeps no state but that connection, so transaction handling stays with
 * the caller.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectTypeDao;

/**
 * Типы объектов договора (таблицы object_type и object_type_module) через
 * {@link ContractObjectTypeDao}.
 */
public class ObjectTypeManager
{
	private final Connection con;

	public ObjectTypeManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Тип по коду или null.
	 */
	public ObjectType getType( int id )
		throws BGException
	{
		try( ContractObjectTypeDao dao = new ContractObjectTypeDao( con ) )
		{
			return dao.get( id );
		}
	}

	/**
	 * Типы по названию; с onlyVisible - без скрытых.
	 */
	public List<ObjectType> getTypeList( boolean onlyVisible )
		throws BGException
	{
		try( ContractObjectTypeDao dao = new ContractObjectTypeDao( con ) )
		{
			// With onlyVisible false no condition is passed, so hidden types are listed too; the
			// rows are copied into a new ArrayList ordered by title.
			return new ArrayList<>( dao.list( onlyVisible ? "ishidden=0" : null, "title" ) );
		}
	}

	/**
	 * Записывает тип; новый (код 0) получает код.
	 *
	 * @return код типа
	 */
	public int updateType( ObjectType type )
		throws BGException
	{
		ContractObjectType contractObjectType = new ContractObjectType()
			.setId( type.getId() )
			.setTitle( type.getTitle() )
			.setEntityTitleMacros( type.getNameMakros() )
			.setComment( type.getComment() )
			.setHidden( type.isHidden() );
		contractObjectType.setModuleList( type.getModuleList() );
		try( ContractObjectTypeDao dao = new ContractObjectTypeDao( con ) )
		{
			dao.update( contractObjectType );
		}
		// The DAO sets the code on the bean it wrote; copying it back lets the caller's type carry
		// the code of a newly inserted record.
		type.setId( contractObjectType.getId() );
		return type.getId();
	}

	public void deleteType( int id )
		throws BGException
	{
		try( ContractObjectTypeDao dao = new ContractObjectTypeDao( con ) )
		{
			dao.delete( id );
		}
		catch( BGException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			// Any other failure, including one from closing the DAO, reaches the caller as a
			// BGException.
			throw new BGException( e );
		}
	}
}
