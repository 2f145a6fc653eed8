/*
 * Presents the domain table as a Directory: it lists domains by title, saves by id and deletes by
 * id, all on the connection passed in. SQL exceptions reach the caller unwrapped.
 */
package ru.seltevo.oss.kernel.directories.domain.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Справочник доменов (таблица domain).
 */
public class DomainDao
	implements Directory<Domain>
{
	private final Connection con;

	public DomainDao( Connection con )
	{
		this.con = con;
	}

	@Override
	public List<Domain> directoryItems()
		throws Exception
	{
		List<Domain> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM domain ORDER BY title" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				Domain domain = new Domain();
				domain.setId( rs.getInt( 1 ) );
				domain.setTitle( rs.getString( 2 ) );
				result.add( domain );
			}
		}
		return result;
	}

	@Override
	public Domain updateDirectoryItem( Domain item )
		throws Exception
	{
		// An existing id only has its title replaced; otherwise a row is inserted with the given
		// id. The item is returned unchanged.
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO domain (id, title) VALUES (?, ?) ON DUPLICATE KEY UPDATE title=VALUES(title)" ) )
		{
			ps.setInt( 1, item.getId() );
			ps.setString( 2, item.getTitle() );
			ps.executeUpdate();
		}
		return item;
	}

	@Override
	public int deleteDirectoryItem( int id )
		throws Exception
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM domain WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			// Returns the number of rows removed: 0 when no domain had this id.
			return ps.executeUpdate();
		}
	}
}
