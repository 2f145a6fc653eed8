package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

/**
 * DAO для {@link Quarter}.
 */
public class QuarterDao
    extends AbstractCityItemDao<Quarter>
{
    public QuarterDao( Connection con )
    {
        // Rows live in address_quarter; the base class works on the table named here.
        super( con, "address_quarter" );
    }

    @Override
    protected Quarter newBean()
    {
        return new Quarter();
    }

    /**
     * Страница кварталов города (cityId &lt;= 0 - всех городов) с названием по маске LIKE.
     */
    public void searchQuarterList( SearchResult<Quarter> searchResult, int cityId, String mask )
    {
        // Delegates to the search shared by the city-item DAOs and reads rows with this DAO's row
        // reader.
        searchStreetList( searchResult, cityId, mask, rowReader() );
    }

    /**
     * Число кварталов города.
     */
    public int cityQuarterCount( int cityId )
        throws BGException
    {
        // Counts address_quarter rows whose cityid equals cityId.
        return getEntityCount( cityId, "cityid" );
    }
}
