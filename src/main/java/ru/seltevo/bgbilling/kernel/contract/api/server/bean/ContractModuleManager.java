/*
 * Reads and changes contract_module rows linking contracts (cid) to modules (mid). Single-contract
 * reads return id sets, which getContractModules maps to module objects through ModuleCache, and
 * getContractModuleMap groups every row by contract. addContractModule inserts a link only when
 * none exists. deleteContractModule first sends two ContractDeleteEvent requests through
 * EventProcessor, the first with flag true and the second with false, and removes the row only
 * after the first reports no error.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;

/**
 * Управление взаимосвязью между договорами и модулями
 */
public class ContractModuleManager
extends AbstractDaoConstant
{
	public ContractModuleManager( Connection con )
	{
		super( con, "contract_module", 0 );
	}

	/** Получить список модулей, в которых зарегистрировался договор  */
	public List<BGModule> getContractModules( int contractId )
		throws SQLException
	{
		// The ids form a set, so no ordering from the table carries into the module list.
		return ModuleCache.getInstance().getModulesListWithIds( getContractModuleSet( contractId ) );
	}

	/** Получить список модулей, в которых зарегистрировался договор (как множество идентификаторов модулей) */
	public Set<Integer> getContractModuleSet( int contractId )
		throws SQLException
	{
		final Set<Integer> result = new HashSet<>();

		//импорт данных из базы
		String query = "SELECT mid FROM "+tableName+" WHERE cid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( rs.getInt( 1 ) );
				}
			}
		}

		return result;
	}

	/**
	 *	Возвращает всем договора с модулями в которых они зарегистрированы.
	 */
	public Map<Integer, Set<Integer>> getContractModuleMap()
		throws SQLException
	{
		final Map<Integer, Set<Integer>> result = new HashMap<>();

		//импорт данных из базы
		String query = "SELECT cid, mid FROM "+tableName+" ORDER BY cid";
		// Grouping depends on ORDER BY cid keeping each contract's rows together; a new set starts
		// whenever cid changes. Example: rows (5,1), (5,2), (8,1) give {5: {1, 2}, 8: {1}}.
		try( Statement ps = con.createStatement() )
		{
			try( ResultSet rs = ps.executeQuery( query ) )
			{
				int currentContractId = 0;
				Set<Integer> s = new HashSet<>();
				while( rs.next() )
				{
					final int contractId = rs.getInt( 1 );
					if( currentContractId != contractId )
					{
						currentContractId = contractId;
						result.put( contractId, s = new HashSet<>() );
					}
					s.add( rs.getInt( 2 ) );
				}
			}
		}

		return result;
	}

	/**
	 * Inserts only when the count for the pair is 0, so calling it twice leaves a single row.
	 */
	public void addContractModule( int contractId, int moduleId )
		throws SQLException
	{
		// проверяем есть ли такая запись в базе
		boolean needInsert = false;

		//импорт данных из базы
		String query = "SELECT COUNT(*) FROM "+tableName+" WHERE cid=? AND mid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, moduleId );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					needInsert = rs.getInt( 1 ) == 0;
				}
			}
		}

		if( needInsert )
		{
			query = "INSERT INTO "+tableName+" SET cid=?, mid=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, contractId );
				ps.setInt( 2, moduleId );

				ps.executeUpdate();
			}
		}
	}

	public void deleteContractModule( int contractId, int moduleId )
		throws SQLException, BGException
	{
		// A non-blank error from the first request aborts with BGException before anything is
		// deleted; the second request's result is not checked, and the row is deleted after it.
		final ContractDeleteEvent event = EventProcessor.getInstance().request( new ContractDeleteEvent( moduleId, 0, contractId, true ) );
		if( ! Utils.isBlankString( event.getError() ) )
		{
			throw new BGException( event.getError() );
		}
		EventProcessor.getInstance().request( new ContractDeleteEvent( moduleId, 0, contractId, false ) );

		String query = "DELETE FROM "+tableName+" WHERE cid=? AND mid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, moduleId );

			ps.executeUpdate();
		}
	}
}
