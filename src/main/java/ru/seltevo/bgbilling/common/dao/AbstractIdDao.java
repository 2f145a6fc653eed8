package ru.seltevo.bgbilling.common.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

/**
 * База DAO записей с кодом (колонка id). Наследник читает запись из строки выборки
 * ({@link #getFromRS(ResultSet)}) и пишет её ({@link #updateImpl(Id)}); выборка, чтение по коду и
 * удаление - здесь. Таблица помесячная, если задана дата: к имени добавляется "_ггггММ".
 */
public abstract class AbstractIdDao<T extends Id>
	extends AbstractDaoConstant
{
	protected AbstractIdDao( Connection con, String tableName )
	{
		this( con, tableName, 0, null );
	}

	protected AbstractIdDao( Connection con, String tableName, int moduleId )
	{
		this( con, tableName, moduleId, null );
	}

	protected AbstractIdDao( Connection con, String tableName, int moduleId, Date date )
	{
		super( con, tableName, moduleId );
		if( date != null )
		{
			// Applied to the name that already carries the module suffix.
			this.tableName = ServerUtils.getMonthTableName( this.tableName, date );
		}
	}

	/**
	 * Запись из текущей строки выборки.
	 */
	protected abstract T getFromRS( ResultSet rs )
		throws SQLException;

	/**
	 * Записывает bean: изменяет запись с кодом больше 0, иначе вставляет новую и записывает её код
	 * в bean.
	 */
	protected abstract void updateImpl( T bean )
		throws SQLException;

	/**
	 * Удаляет запись по коду.
	 *
	 * @return число удалённых записей
	 */
	protected int deleteImpl( int id )
		throws SQLException
	{
		return delete( "id=?", id );
	}

	/**
	 * Запись по коду или null.
	 */
	public T get( int id )
		throws SQLException
	{
		return get( "id=?", id );
	}

	/**
	 * Первая запись по условию where с параметрами params или null.
	 */
	public T get( String where, Object... params )
		throws SQLException
	{
		// There is no ORDER BY, so when several rows match, the database chooses which one comes
		// back.
		try( PreparedStatement ps = con.prepareStatement( sqlSelect( where, null ) + " LIMIT 1" ) )
		{
			psSetParams( ps, params );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? getFromRS( rs ) : null;
			}
		}
	}

	/**
	 * Записи по условию where (null - все) с параметрами params, в порядке order (null - без
	 * сортировки).
	 */
	public List<T> list( String where, String order, Object... params )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( sqlSelect( where, order ) ) )
		{
			psSetParams( ps, params );
			try( ResultSet rs = ps.executeQuery() )
			{
				return getListFromRS( rs );
			}
		}
	}

	/**
	 * Записи страницы page (null - все) по условию where с параметрами params, в порядке order; в
	 * страницу записывается число всех записей по условию.
	 */
	public Result<T> list( Page page, String where, String order, Object... params )
		throws SQLException
	{
		Result<T> result = new Result<>();
		// SQL_CALC_FOUND_ROWS is spliced in after SELECT so the count ignores the page limit. For
		// example, "SELECT * FROM t" becomes "SELECT SQL_CALC_FOUND_ROWS * FROM t".
		try( PreparedStatement ps = con.prepareStatement( "SELECT SQL_CALC_FOUND_ROWS" + sqlSelect( where, order ).substring( "SELECT".length() ) + Page.toSqlLimit( page ) ) )
		{
			psSetParams( ps, params );
			try( ResultSet rs = ps.executeQuery() )
			{
				result.setList( getListFromRS( rs ) );
			}
		}
		// FOUND_ROWS must be read on the same connection right after the select, before any other
		// query runs.
		Page.setRecordCount( page, ServerUtils.foundRows( con ) );
		return result;
	}

	/**
	 * Все записи выборки rs.
	 */
	protected List<T> getListFromRS( ResultSet rs )
		throws SQLException
	{
		List<T> result = new ArrayList<>();
		while( rs.next() )
		{
			result.add( getFromRS( rs ) );
		}
		return result;
	}

	/**
	 * Записывает bean, см. {@link #updateImpl(Id)}.
	 */
	public void update( T bean )
		throws SQLException
	{
		updateImpl( bean );
	}

	/**
	 * Удаляет запись по коду ({@link #deleteImpl(int)}).
	 *
	 * @return число удалённых записей
	 */
	public int delete( int id )
		throws SQLException
	{
		return deleteImpl( id );
	}

	/**
	 * Удаляет запись по коду ({@link #delete(int)}).
	 *
	 * @return удалённая запись или null, если её не было
	 */
	public T getAndDelete( int id )
		throws SQLException
	{
		// Reads first so the removed row can be returned. Returns null, and deletes nothing, when
		// no row has that id.
		T result = get( id );
		if( result != null )
		{
			delete( id );
		}
		return result;
	}

	/**
	 * Удаляет записи по условию where с параметрами params.
	 *
	 * @return число удалённых записей
	 */
	public int delete( String where, Object... params )
		throws SQLException
	{
		// where must be non-blank SQL text, with values passed through params.
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE " + where ) )
		{
			psSetParams( ps, params );
			return ps.executeUpdate();
		}
	}
}
