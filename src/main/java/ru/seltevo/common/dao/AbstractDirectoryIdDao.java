package ru.seltevo.common.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.IdTitle;

/**
 * База DAO справочника: записи с кодом (колонка id) и названием (колонка title). Наследник читает
 * запись из строки выборки ({@link #getFromRS(ResultSet)}), пишет её ({@link #updateImpl(IdTitle)})
 * и даёт список элементов справочника; ошибки БД доходят до вызывающего как {@link BGException}.
 */
public abstract class AbstractDirectoryIdDao<T extends IdTitle>
	extends AbstractDaoConstant
	implements Directory<T>, AutoCloseable
{
	protected AbstractDirectoryIdDao( Connection con, String tableName, int moduleId )
	{
		super( con, tableName, moduleId );
	}

	/**
	 * Элемент из текущей строки выборки.
	 */
	protected abstract T getFromRS( ResultSet rs )
		throws SQLException, BGException;

	/**
	 * Записывает item: изменяет запись с кодом больше 0, иначе вставляет новую и записывает её код
	 * в item.
	 */
	protected abstract void updateImpl( T item )
		throws BGException, SQLException;

	/**
	 * Удаляет запись по коду.
	 *
	 * @return число удалённых записей
	 */
	protected int deleteImpl( int id )
		throws BGException, SQLException
	{
		// The table name goes into the SQL text; only the id is a bound parameter.
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			// Returns 0 when no record has this id.
			return ps.executeUpdate();
		}
	}

	/**
	 * Первый элемент по условию where с параметрами params или null.
	 */
	public T get( String where, Object... params )
		throws BGException
	{
		// With no ordering, the database decides which matching row is the first.
		try( PreparedStatement ps = con.prepareStatement( sqlSelect( where, null ) + " LIMIT 1" ) )
		{
			// params are bound in order to the ? placeholders in where.
			psSetParams( ps, params );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? getFromRS( rs ) : null;
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Элементы по условию where (null - все) с параметрами params, в порядке order (null - без
	 * сортировки).
	 */
	public List<T> list( String where, String order, Object... params )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( sqlSelect( where, order ) ) )
		{
			psSetParams( ps, params );
			try( ResultSet rs = ps.executeQuery() )
			{
				return getListFromRS( rs );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Все элементы выборки rs.
	 */
	protected List<T> getListFromRS( ResultSet rs )
		throws SQLException, BGException
	{
		List<T> result = new ArrayList<>();
		while( rs.next() )
		{
			result.add( getFromRS( rs ) );
		}
		return result;
	}

	/**
	 * Все элементы справочника.
	 */
	@Override
	public List<T> directoryItems()
		throws Exception
	{
		// No condition and no ordering, so every row is returned in the order the database gives.
		return list( null, null );
	}

	/**
	 * Элемент по коду или null.
	 */
	public T get( int id )
		throws BGException
	{
		return get( "id=?", id );
	}

	@Override
	public T getDirectoryItem( int id )
		throws BGException
	{
		return get( id );
	}

	/**
	 * Элемент справочника по названию или null.
	 */
	public T getDirectoryItem( String title )
		throws Exception
	{
		// If several records share the title, only one of them is returned.
		return get( "title=?", title );
	}

	/**
	 * Записывает item, см. {@link #updateImpl(IdTitle)}.
	 */
	public void update( T item )
		throws BGException
	{
		try
		{
			updateImpl( item );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Записывает item ({@link #update(IdTitle)}).
	 */
	@Override
	public T updateDirectoryItem( T item )
		throws BGException
	{
		update( item );
		// The same item is returned; for a new record, updateImpl has set its id.
		return item;
	}

	/**
	 * Удаляет запись по коду ({@link #deleteImpl(int)}).
	 *
	 * @return число удалённых записей
	 */
	public int delete( int id )
		throws Exception
	{
		return deleteImpl( id );
	}

	@Override
	public int deleteDirectoryItem( int id )
		throws Exception
	{
		return delete( id );
	}

	/**
	 * DAO работает на соединении вызывающего: само соединение закрывает его владелец, а наследник,
	 * который держит свои запросы, закрывает их здесь.
	 */
	@Override
	public void close()
		throws BGException
	{
	}
}
