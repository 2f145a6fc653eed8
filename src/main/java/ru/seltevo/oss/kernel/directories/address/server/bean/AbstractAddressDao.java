package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressPrefixSuffix;

/**
 * База DAO справочника адресов: записи таблицы tableName с кодом (id) и названием (title), у
 * элементов с приставкой и окончанием - и с ними (title_prefix, title_suffix). Наследник создаёт
 * элемент ({@link #newBean()}), читает его из строки выборки и пишет; выборки наследник дополняет
 * соединениями с родительскими таблицами. Ошибки БД доходят до вызывающего как {@link BGException}.
 */
public abstract class AbstractAddressDao<B extends IdTitle>
    extends AbstractDaoConstant
    implements Directory<B>
{
    protected AbstractAddressDao( Connection con, String tableName )
    {
        super( con, tableName, 0 );
    }

    /**
     * Новый пустой элемент.
     */
    protected abstract B newBean();

    /**
     * Элемент из текущей строки выборки.
     */
    protected abstract B getFromRS( ResultSet rs )
        throws SQLException, BGException;

    /**
     * Записывает элемент: изменяет запись с его кодом, иначе вставляет новую и записывает её код
     * в элемент.
     */
    protected abstract void updateImpl( B bean )
        throws BGException, SQLException;

    /**
     * Элемент справочника по названию или null.
     */
    public abstract B getDirectoryItem( String title )
        throws Exception;

    /**
     * Код, название, приставка и окончание элемента из колонок этой таблицы текущей строки.
     */
    protected B getBaseFromRS( ResultSet rs )
        throws SQLException
    {
        final B result = newBean();
        // Columns are qualified by the table name because subclass selects join parent tables that
        // have their own id and title columns.
        result.setId( rs.getInt( tableName + ".id" ) );
        result.setTitle( rs.getString( tableName + ".title" ) );
        // Only beans with a prefix and suffix read title_prefix and title_suffix, so other tables
        // need not have those columns.
        if( result instanceof AddressPrefixSuffix prefixSuffix )
        {
            prefixSuffix.setTitlePrefix( rs.getString( tableName + ".title_prefix" ) );
            prefixSuffix.setTitleSuffix( rs.getString( tableName + ".title_suffix" ) );
        }
        return result;
    }

    /**
     * {@link #getFromRS(ResultSet)} для обработчиков строк, которые не пропускают проверяемые
     * исключения: ошибка чтения строки оборачивается в {@link IllegalStateException}.
     */
    protected Function<ResultSet, B> rowReader()
    {
        return rs -> {
            try
            {
                return getFromRS( rs );
            }
            catch( SQLException | BGException e )
            {
                // The original exception is kept as the cause; callers that need the SQL or BG
                // error must unwrap it.
                throw new IllegalStateException( e );
            }
        };
    }

    /**
     * Запрос элемента по коду, параметр - код.
     */
    protected String getQueryById()
    {
        return "SELECT * FROM " + tableName + " WHERE id=?";
    }

    /**
     * Начало запроса элемента по условию, заканчивается на " WHERE ".
     */
    protected String getQuery()
    {
        return "SELECT * FROM " + tableName + " WHERE ";
    }

    /**
     * Элемент с кодом id или null.
     */
    public B get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( getQueryById() ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Only the first row is read.
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Первый элемент по условию filter с параметрами params или null.
     */
    protected B get( String filter, Object... params )
        throws BGException
    {
        // filter is pasted into the SQL as it is, so values must go through params as ?
        // placeholders. getQuery ends in " WHERE ", so filter must be a non-empty condition or the
        // statement is invalid.
        try( PreparedStatement ps = con.prepareStatement( getQuery() + filter + " LIMIT 1" ) )
        {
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
     * Элементы по условию filter (null - все) с параметрами params в порядке orderBy.
     */
    protected List<B> list( String filter, String orderBy, Object... params )
        throws BGException
    {
        try
        {
            // The record count set on this temporary page is thrown away.
            return listImpl( new Page(), filter, orderBy, params );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Страница элементов по условию filter; наследник дополняет выборку соединениями.
     */
    protected List<B> listImpl( Page page, String filter, String orderBy, Object... params )
        throws BGException, SQLException
    {
        return listImpl( page, "*", null, filter, orderBy, params );
    }

    /**
     * Страница элементов выборки "SELECT what FROM таблица join WHERE filter ORDER BY orderBy";
     * страница получает число всех выбранных элементов.
     */
    protected List<B> listImpl( Page page, String what, String join, String filter, String orderBy, Object... params )
        throws BGException, SQLException
    {
        // SQL_CALC_FOUND_ROWS makes MySQL count every matching row regardless of LIMIT. A blank
        // filter becomes "true" so the WHERE stays valid. For example, a 20-row page of 135
        // matches returns 20 beans and sets the record count to 135.
        final String query = "SELECT SQL_CALC_FOUND_ROWS " + what + " FROM " + tableName
                + ( Utils.isBlankString( join ) ? "" : " " + join )
                + " WHERE " + ( Utils.isBlankString( filter ) ? "true" : filter )
                + ( Utils.isBlankString( orderBy ) ? "" : " ORDER BY " + orderBy )
                + Page.toSqlLimit( page );

        final List<B> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // params fill the ? marks in the order they appear across join, filter and orderBy.
            psSetParams( ps, params );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }
        // FOUND_ROWS reports the last SELECT on this connection, so no other SELECT may run on con
        // between the query above and this call.
        Page.setRecordCount( page, ServerUtils.foundRows( con ) );
        return result;
    }

    /**
     * Записывает элемент, см. {@link #updateImpl(IdTitle)}.
     */
    public void update( B bean )
        throws BGException
    {
        try
        {
            // BGException from updateImpl passes unchanged; only SQLException is wrapped.
            updateImpl( bean );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удаляет запись с кодом id.
     *
     * @return число удалённых записей
     */
    public int delete( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            // 0 when no row has this id; a missing record raises no error.
            return ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public B getDirectoryItem( int id )
        throws BGException
    {
        return get( id );
    }

    @Override
    public B updateDirectoryItem( B item )
        throws BGException
    {
        update( item );
        // The same instance is returned; a new item carries the id that updateImpl set.
        return item;
    }

    @Override
    public int deleteDirectoryItem( int id )
        throws BGException
    {
        return delete( id );
    }
}
