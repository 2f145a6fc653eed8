package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupDao;

/**
 * Названия групп параметров договора (таблица contract_parameter_group_name) по названию. Список
 * читается один раз и запоминается до {@link #reset()}.
 */
public class ContractParameterGroupNameDao
{
	private final Connection con;

	/**
	 * Cached result, where null means not read yet. The cache is per instance and not
	 * synchronized.
	 */
	private List<ContractParameterGroupName> list;

	public ContractParameterGroupNameDao( Connection con )
	{
		this.con = con;
	}

	/**
	 * Забывает прочитанный список: следующий {@link #list()} читает его заново.
	 */
	public void reset()
	{
		list = null;
	}

	public List<ContractParameterGroupName> list()
		throws SQLException
	{
		if( list == null )
		{
			// Rows are collected in a local list and assigned only after the read completes. An
			// SQLException therefore leaves the cache null, and the next call reads again.
			List<ContractParameterGroupName> result = new ArrayList<>();
			try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM contract_parameter_group_name ORDER BY title" );
				 ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ContractParameterGroupName name = new ContractParameterGroupName();
					name.setId( rs.getInt( 1 ) );
					name.setTitle( rs.getString( 2 ) );
					result.add( name );
				}
			}
			list = result;
		}
		// Returns the cached list itself, so changes made by the caller show in later calls until
		// reset().
		return list;
	}

	/**
	 * Записывает название группы (код 0 или меньше - новая группа), см.
	 * {@link ContractParameterGroupDao#update(ru.seltevo.common.model.IdTitle)}.
	 */
	public void update( ContractParameterGroupName groupName )
		throws Exception
	{
		new ContractParameterGroupDao( con ).update( new ContractParameterGroup().setId( groupName.getId() ).setTitle( groupName.getTitle() ) );
		// The write goes through another DAO, so the cache is dropped and the next list() reads
		// the new or changed title.
		reset();
	}

	/**
	 * Удаляет группу с её параметрами, см. {@link ContractParameterGroupDao#delete(int)}.
	 */
	public void delete( int id )
		throws Exception
	{
		new ContractParameterGroupDao( con ).delete( id );
		reset();
	}
}
