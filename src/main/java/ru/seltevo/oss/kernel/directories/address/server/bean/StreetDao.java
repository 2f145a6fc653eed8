package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * DAO для {@link Street}. Почтовый индекс улицы (p_index), если задан, относится ко всем её домам.
 */
public class StreetDao
    extends AbstractCityItemDao<Street>
{
    public StreetDao( Connection con )
    {
        super( con, "address_street" );
    }

    @Override
    protected Street newBean()
    {
        return new Street();
    }

    /**
     * Страница улиц города (cityId &lt;= 0 - всех городов) с названием по маске LIKE.
     */
    public void searchStreetList( SearchResult<Street> searchResult, int cityId, String mask )
    {
        searchStreetList( searchResult, cityId, mask, rowReader() );
    }

    /**
     * Страница улиц: города cityId (&lt;= 0 - любого), с названием, начинающимся с title, в городе
     * с названием, начинающимся с cityTitle (пустые - любые); page получает число всех найденных.
     */
    public List<Street> search( int cityId, String title, String cityTitle, Page page )
        throws BGException
    {
        try
        {
            // In each "(? OR condition)" pair, a true flag switches the condition off. For
            // example, cityId 0, title "Len" and cityTitle "" give (true OR ...) AND (false OR
            // title LIKE 'Len%') AND (true OR ...), so only the title limits the result. Arguments
            // follow the placeholders in order. Any % or _ inside title or cityTitle acts as a
            // LIKE wildcard.
            return listImpl( page, "(? OR " + tableName + ".cityid=?) AND (? OR " + tableName + ".title LIKE ?) AND (? OR city.title LIKE ?)",
                             tableName + ".title",
                             cityId <= 0, cityId, Utils.isBlankString( title ), title + '%', Utils.isBlankString( cityTitle ), cityTitle + '%' );
        }
        catch( SQLException e )
        {
            processException( e );
            // This is reached only when processException returns instead of throwing.
            return Collections.emptyList();
        }
    }

    /**
     * Почтовый индекс улицы или null.
     */
    public String getPostIndex( int streetId )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT p_index FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, streetId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // The result is null both for an unknown street and for a street with no index.
                return rs.next() ? rs.getString( 1 ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Число улиц города.
     */
    public int cityStreetCount( int cityId )
        throws BGException
    {
        // Counts address_street rows whose cityid equals cityId.
        return getEntityCount( cityId, "cityid" );
    }
}
