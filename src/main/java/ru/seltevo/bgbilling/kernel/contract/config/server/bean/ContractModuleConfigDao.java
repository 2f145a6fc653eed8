/*
 * Reads, writes and deletes string values in contract_module_config, keyed by contract, module and
 * parameter name, with the module fixed per instance. Each call prepares and closes its own
 * statement on the connection it was given, and that connection stays owned by the caller.
 */
package ru.seltevo.bgbilling.kernel.contract.config.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Хранилище данных модуля по договорам (contract_module_config): значения по ключам для пары
 * договор - модуль.
 */
public class ContractModuleConfigDao
{
	private final Connection con;
	private final int moduleId;

	public ContractModuleConfigDao( Connection con, int moduleId )
	{
		this.con = con;
		this.moduleId = moduleId;
	}

	/**
	 * Значение ключа договора или null, если его нет.
	 */
	public String get( int contractId, String key )
		throws SQLException
	{
		String query = "SELECT value FROM contract_module_config WHERE cid=? AND mid=? AND param=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, moduleId );
			ps.setString( 3, key );
			try( ResultSet rs = ps.executeQuery() )
			{
				// Only the first matching row is read; a missing key yields null.
				return rs.next() ? rs.getString( 1 ) : null;
			}
		}
	}

	/**
	 * Записывает значение ключа договора, заменяя прежнее.
	 */
	public void update( int contractId, String key, String value )
		throws SQLException
	{
		// Uses the MySQL upsert form: if the new row clashes with a unique key, only value is
		// replaced instead of a second row being added.
		String query = "INSERT INTO contract_module_config (cid, mid, param, value) VALUES (?, ?, ?, ?)"
					   + " ON DUPLICATE KEY UPDATE value=VALUES(value)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, moduleId );
			ps.setString( 3, key );
			ps.setString( 4, value );
			ps.executeUpdate();
		}
	}

	/**
	 * Removes the key for this contract and module; deleting a key that doesn't exist raises no
	 * error and changes nothing.
	 */
	public void delete( int contractId, String key )
		throws SQLException
	{
		String query = "DELETE FROM contract_module_config WHERE cid=? AND mid=? AND param=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, moduleId );
			ps.setString( 3, key );
			ps.executeUpdate();
		}
	}
}
