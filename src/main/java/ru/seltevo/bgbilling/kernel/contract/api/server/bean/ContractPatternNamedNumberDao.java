/*
 * Stores named number counters in contract_pattern_named_numbers on top of AbstractIdDao, whose
 * generic reads map rows through getFromRS. getNextNamedNumberIndex advances a counter by title
 * and returns its new value, and updateImpl inserts or updates a counter by id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ContractPatternNamedNumberDao
	extends AbstractIdDao<ContractPatternNamedNumber>
{
	public ContractPatternNamedNumberDao( Connection con )
	{
		super( con, "contract_pattern_named_numbers" );
	}

	public List<ContractPatternNamedNumber> list() throws SQLException
	{
		return list( null, null );
	}

	/**
	 * Возвращает именованную нумерцию по имени
	 * @param title не null
	 * @return
	 * @throws SQLException
	 */
	public ContractPatternNamedNumber getFromTitle( final String title ) throws SQLException
	{
		Objects.requireNonNull( title );
		return get( "title=?", title );
	}

	/**
	 * Возвращает следующий номер
	 * @param title не null
	 * @return
	 * @throws SQLException
	 */
	public int getNextNamedNumberIndex( final String title )
		throws SQLException
	{
		Objects.requireNonNull( title );
		int result = -1;
		// The UPDATE saves the old ln in the MySQL session variable @lastNumber and stores ln+1;
		// the SELECT reads that variable on the same connection. Example: ln 41 becomes 42 and 42
		// is returned. With no row for the title, -1 is returned.
		try( PreparedStatement ps =
				con.prepareStatement( "UPDATE " + tableName + " SET ln=(@lastNumber:=ln)+1 WHERE title=?" );
				PreparedStatement ps2 = con.prepareStatement( "SELECT @lastNumber" ) )
		{
			ps.setString( 1, title );
			if( ps.executeUpdate() > 0 )
			{
				try( ResultSet rs = ps2.executeQuery() )
				{
					if( rs.next() )
					{
						result = rs.getInt( 1 ) + 1;
					}
				}
			}
			return result;
		}
	}

	@Override
	protected void updateImpl( final ContractPatternNamedNumber namedNumber ) throws SQLException
	{
		// Id above 0 means update, which changes only title and comment; ln and count_number are
		// written only on insert.
		final boolean update = namedNumber.getId() > 0; // у нас просто проверка по ID
		try( PreparedStatement ps =
				con.prepareStatement(
						( update ? "UPDATE " : "INSERT INTO " ) + tableName + " SET title=?, comment=?"
								+ ( update
										? " WHERE id=" + namedNumber.getId()
										: ", ln=" + namedNumber.getIndex()
											+ ", count_number=" + namedNumber.getCountNumber() ),
						Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setString( 1, namedNumber.getTitle() );
			ps.setString( 2, namedNumber.getComment() );
			try
			{
				// Any failure of this statement is reported as a duplicate-name error, without the
				// original exception.
				ps.executeUpdate();
			}
			catch( SQLException e )
			{
				throw new SQLException(
						"Дубликат имени \"" + namedNumber.getTitle() + "\"! Укажите другое имя." );
			}
			// After an insert, the generated key is written back into the caller's object.
			if( namedNumber.getId() <= 0 )
			{
				namedNumber.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	@Override
	protected ContractPatternNamedNumber getFromRS( final ResultSet rs ) throws SQLException
	{
		// Column ln maps to the object's index.
		return ( new ContractPatternNamedNumber() )
				.setId( rs.getInt( "id" ) )
				.setTitle( rs.getString( "title" ) )
				.setIndex( rs.getInt( "ln" ) )
				.setCountNumber( rs.getInt( "count_number" ) )
				.setComment( rs.getString( "comment" ) );
	}
}
