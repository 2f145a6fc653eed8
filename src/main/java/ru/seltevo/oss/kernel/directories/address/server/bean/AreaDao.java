package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

/**
 * DAO для {@link Area}.
 */
public class AreaDao
    extends AbstractCityItemDao<Area>
{
    public AreaDao( Connection con )
    {
        // Rows live in address_area; the base class works on the table named here.
        super( con, "address_area" );
    }

    @Override
    protected Area newBean()
    {
        return new Area();
    }

    /**
     * Страница районов города (cityId &lt;= 0 - всех городов) с названием по маске LIKE.
     */
    public void searchAreaList( SearchResult<Area> searchResult, int cityId, String mask )
    {
        // Delegates to the search shared by the city-item DAOs and reads rows with this DAO's row
        // reader.
        searchStreetList( searchResult, cityId, mask, rowReader() );
    }

    /**
     * Число районов города.
     */
    public int cityAreaCount( int cityId )
        throws BGException
    {
        // Counts address_area rows whose cityid equals cityId.
        return getEntityCount( cityId, "cityid" );
    }
}
