/*
 * Stores contract groups in contract_group and also serves them through the Directory interface.
 * Its directory methods delegate to the same queries as list and delete. A group id doubles as a
 * bit position in the gr mask of contract rows, which is why getStatMap counts contracts with a
 * bit shift and freeId refuses ids above 63. A new group gets the lowest unused id, and saving
 * inserts the row or overwrites an existing row with the same id. close does nothing, so
 * try-with-resources leaves the caller's connection open.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;

/**
 * DAO групп договоров (таблица contract_group). Код группы - номер бита в маске групп договора,
 * поэтому коды лежат в пределах 0-63.
 */
public class ContractGroupDao
	implements Directory<ContractGroup>, AutoCloseable
{
	/**
	 * Highest bit index of a 64-bit mask, so at most 64 groups exist, with ids 0 to 63.
	 */
	private static final int MAX_GROUP_ID = 63;

	private final Connection con;

	public ContractGroupDao( Connection con )
	{
		this.con = con;
	}

	/**
	 * Список групп: все или только включённые; сортировка по названию при order "title", иначе
	 * по коду.
	 */
	public List<ContractGroup> list( boolean all, String order )
		throws SQLException
	{
		// The order value never goes into the SQL as given: only "title" is honoured, and any
		// other value, null included, sorts by id.
		String query = "SELECT * FROM contract_group" + (all ? "" : " WHERE enable=1")
					   + " ORDER BY " + ("title".equals( order ) ? "title" : "id");
		List<ContractGroup> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( query );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				result.add( getFromRS( rs ) );
			}
		}
		return result;
	}

	/**
	 * Все группы по коду.
	 */
	public List<ContractGroup> getGroupList()
		throws SQLException
	{
		return list( true, "id" );
	}

	/**
	 * Число договоров каждой группы: код группы - число договоров, в маске групп которых она есть.
	 */
	public Map<Integer, Integer> getStatMap()
		throws SQLException
	{
		Map<Integer, Integer> result = new HashMap<>();
		// For each group, shifts a contract's gr mask right by the group id and tests the low bit.
		// With gr = 5 (bits 0 and 2), a contract counts for groups 0 and 2. Because the count is a
		// subquery per group, groups with no contracts still appear, with 0.
		try( PreparedStatement ps = con.prepareStatement( "SELECT g.id, (SELECT COUNT(*) FROM contract WHERE (gr >> g.id) & 1) FROM contract_group AS g" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				result.put( rs.getInt( 1 ), rs.getInt( 2 ) );
			}
		}
		return result;
	}

	private ContractGroup getFromRS( ResultSet rs )
		throws SQLException
	{
		return new ContractGroup()
			.setId( rs.getInt( "id" ) )
			.setTitle( rs.getString( "title" ) )
			.setEnabled( rs.getBoolean( "enable" ) )
			.setEditable( rs.getBoolean( "editable" ) )
			.setComment( rs.getString( "comment" ) );
	}

	@Override
	public List<ContractGroup> directoryItems()
		throws SQLException
	{
		return list( true, "id" );
	}

	@Override
	public ContractGroup getDirectoryItem( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract_group WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? getFromRS( rs ) : null;
			}
		}
	}

	/**
	 * Группа с отрицательным кодом получает наименьший свободный код, с заданным - записывается
	 * под ним.
	 */
	@Override
	public ContractGroup updateDirectoryItem( ContractGroup group )
		throws SQLException, BGException
	{
		// A negative id marks a new group; 0 is a valid group id, so it cannot serve as that
		// marker.
		if( group.getId() < 0 )
		{
			group.setId( freeId() );
		}
		// ON DUPLICATE KEY UPDATE (MySQL) makes one statement either insert the group or overwrite
		// all fields of the existing group with that id.
		String query = "INSERT INTO contract_group (id, title, enable, editable, comment) VALUES (?, ?, ?, ?, ?)"
					   + " ON DUPLICATE KEY UPDATE title=VALUES(title), enable=VALUES(enable), editable=VALUES(editable), comment=VALUES(comment)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, group.getId() );
			ps.setString( 2, group.getTitle() );
			ps.setBoolean( 3, group.isEnabled() );
			ps.setBoolean( 4, group.isEditable() );
			ps.setString( 5, group.getComment() );
			ps.executeUpdate();
		}
		return group;
	}

	private int freeId()
		throws SQLException, BGException
	{
		int id = 0;
		try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract_group ORDER BY id" );
			 ResultSet rs = ps.executeQuery() )
		{
			// Walks ids in ascending order while they match the counter and stops at the first
			// gap. With ids 0, 1 and 3 the result is 2; with no rows it is 0.
			while( rs.next() && rs.getInt( 1 ) == id )
			{
				id++;
			}
		}
		// When ids 0 to 63 are all taken the counter reaches 64, and the save is refused rather
		// than given an id beyond the mask.
		if( id > MAX_GROUP_ID )
		{
			throw new BGException( "Заняты все " + (MAX_GROUP_ID + 1) + " групп договоров" );
		}
		return id;
	}

	public int delete( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_group WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			// Returns the number of rows deleted, which is 0 when no group has that id.
			return ps.executeUpdate();
		}
	}

	@Override
	public int deleteDirectoryItem( int id )
		throws SQLException
	{
		return delete( id );
	}

	/**
	 * Соединение принадлежит вызывающему и не закрывается.
	 */
	@Override
	public void close()
	{
	}
}
