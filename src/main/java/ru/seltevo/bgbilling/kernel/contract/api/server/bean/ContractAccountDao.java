package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.common.Utils;

/**
 * Dao для таблицы contract_account.
 */
public class ContractAccountDao
	extends AbstractDaoConstant
{
	public ContractAccountDao( Connection con )
	{
		super(con, "contract_account", 0);
	}
	
	/**
	 * Выбрать список id договоров для указанного периода и списка сервисов.
	 * 
	 * @param contractIds список id договоров, при {@code null} или пустом значении - игнорируется
	 * @param year год
	 * @param mount месяц
	 * @param serviceIds список id сервисов, при {@code null} или пустом значении возвращается пустой список
	 * @return список id договоров
	 * @throws SQLException
	 */
	public List<Integer> getContractIds( List<Integer> contractIds, int year, int mount, List<Integer> serviceIds )
		throws SQLException
	{
		// An empty service list returns an empty list without querying, since "sid IN ()" would
		// not be valid SQL.
		if( serviceIds == null || serviceIds.isEmpty() )
		{
			return Collections.emptyList();
		}

		List<Integer> resultContractIds = new ArrayList<>();

		// Service and contract ids are joined into the SQL text, and only year and month are bound
		// as parameters; DISTINCT collapses the several service rows of one contract into a single
		// id.
		String query = "SELECT DISTINCT cid FROM contract_account WHERE sid IN ( " + Utils.toString( serviceIds ) + " ) AND yy=? AND mm=?";

		// A null or empty contract list adds no filter, so every contract matching the services
		// and period is returned.
		if( contractIds != null && ! contractIds.isEmpty() )
		{
			query += " AND cid IN ( " + Utils.toString( contractIds ) + " )";
		}

		try( final PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, year );
			ps.setInt( 2, mount );
			try( final ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					resultContractIds.add( rs.getInt( 1 ) );
				}
			}
		}

		return resultContractIds;
	}

	/**
	 * Удалить данные из таблицы contract_account для указанного периода и списка cервисов
	 * 
	 * @param contractIds список id договоров, при {@code null} или пустом значении - игнорируется
	 * @param year год
	 * @param mount месяц
	 * @param serviceIds список id сервисов, при {@code null} или пустом значении ничего не удаляется
	 * @throws SQLException 
	 */
	public void deleteContractAccounts( List<Integer> contractIds, int year, int mount, List<Integer> serviceIds )
		throws SQLException
	{
		// Nothing is deleted for a null or empty service list; deleting without a service filter
		// would wipe the whole period.
		if( serviceIds == null || serviceIds.isEmpty() )
		{
			return;
		}

		String query = "DELETE FROM " + tableName + " WHERE sid IN ( " + Utils.toString( serviceIds ) + " ) AND yy=? AND mm=?";
		
		// Without contract ids the delete covers all contracts of the given services for that
		// month.
		if( contractIds != null && ! contractIds.isEmpty() )
		{
			query += " AND cid IN ( " + Utils.toString( contractIds ) + " )";
		}

		try( final PreparedStatement psDelete = con.prepareStatement( query ) )
		{
			psDelete.setInt( 1, year );
			psDelete.setInt( 2, mount );
			psDelete.executeUpdate();
		}
	}
}
