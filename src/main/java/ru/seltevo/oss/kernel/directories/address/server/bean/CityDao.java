/*
 * Reads and writes cities in address_city, each left-joined with its country from address_country
 * so that beans carry their Country. Saving inserts or updates by id, the list and get variants
 * filter by country and title, and searchCityList fills a paged search result along with the total
 * match count. countryCityCount counts the cities of one country.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

/**
 * DAO для {@link City}.
 */
public class CityDao
    extends AbstractAddressDao<City>
    implements Directory<City>
{
    public CityDao(Connection con)
    {
        super(con, "address_city");
    }

    @Override
    protected City newBean()
    {
        return new City();
    }

    @Override
    protected City getFromRS(ResultSet rs) throws SQLException, BGException
    {
        // Country fields come from the country alias; with no matching country the left join gives
        // NULL and getInt returns 0.
        final Country country = new Country();
        country.setId(rs.getInt("country.id"));
        country.setTitle(rs.getString("country.title"));

        // getBaseFromRS fills the common fields; country_id is read by its bare column name.
        final City result = super.getBaseFromRS(rs);
        result.setCountryId(rs.getInt("country_id"));
        result.setCountry(country);
        return result;
    }

    protected List<City> listImpl(Page page, String filter, String orderBy, Object... params) throws BGException, SQLException
    {
        // Selects * with the country join, so the column labels match what getFromRS reads.
        final String join = "LEFT JOIN address_country AS country ON " + tableName + ".country_id=country.id ";
        return super.listImpl(page, "*", join, filter, orderBy, params);
    }

    protected String getQueryById()
    {
        return "SELECT * FROM " + tableName
                + " LEFT JOIN address_country AS country ON " + tableName + ".country_id=country.id"
                + " WHERE " + tableName + ".id=?";
    }

    @Override
    protected String getQuery()
    {
        return "SELECT " + tableName + ".*, country.* FROM " + tableName
                + " LEFT JOIN address_country AS country ON " + tableName + ".country_id=country.id"
                + "  WHERE ";
    }

    @Override
    protected void updateImpl(City city) throws BGException, SQLException
    {
        // An id above 0 with an existing row updates, otherwise the city is inserted; e.g. id 0
        // gives "INSERT INTO address_city SET country_id=?, title_prefix=?, title=?,
        // title_suffix=?, id=?".
        final City old = city.getId() > 0 ? get(city.getId()) : null;
        final boolean update = old != null;

        final String query = (update ? "UPDATE " : "INSERT INTO ") + tableName
                + " SET country_id=?, title_prefix=?, title=?, title_suffix=?"
                + (update ? " WHERE " : ", ") + "id=?";

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;
            ps.setInt(index++, city.getCountryId());
            ps.setString(index++, city.getTitlePrefix());
            ps.setString(index++, city.getTitle());
            ps.setString(index++, city.getTitleSuffix());
            // id is the last placeholder in both forms, so it is always bound.
            ps.setInt(index++, city.getId());

            ps.executeUpdate();

            if(!update)
            {
                // After an insert, the generated key becomes the city's id.
                city.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    @Override
    public List<City> directoryItems() throws Exception
    {
        // All cities, ordered by title, with the country columns joined and no filter.
        return super.listImpl(new Page(), "country.*, " + tableName + ".*",
                "LEFT JOIN address_country AS country ON country.id=country_id", null, tableName + ".title");
    }

    public List<City> list(int countryId) throws BGException
    {
        return super.list("country_id=?", tableName + ".title", countryId);
    }

    public List<City> list(int countryId, String title) throws BGException
    {
        // A true flag disables its half of the filter; e.g. countryId 3 and a blank title bind
        // false, 3, true and the title with % appended, so only country 3 matches and titles are
        // not checked.
        return super.list("(? OR country_id=?) AND (? OR " + tableName + ".title LIKE ?)", tableName + ".title", countryId <= 0, countryId, Utils.isBlankString(title), title + '%');
    }

    @Override
    public City getDirectoryItem(String title) throws Exception
    {
        return super.get(tableName + ".title=?", title);
    }

    public City get(String title, int countryId) throws BGException
    {
        return super.get(tableName + ".title=? AND " + tableName + ".country_id=?", title, countryId);
    }

    /**
     * Adds matching cities to searchResult's list, ordered by title and limited by its page, then
     * stores the total match count in the page. A countryId of 0 or below, or an empty or null
     * mask, drops that condition, and the mask is bound as given; errors are rethrown wrapped in
     * BGException, and a null searchResult does nothing.
     */
    public void searchCityList(SearchResult<City> searchResult, int countryId, String cityMask) throws BGException
    {
        if(searchResult != null)
        {
            final Page page = searchResult.getPage();
            final List<City> list = searchResult.getList();

            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName
                    + " LEFT JOIN address_country AS country ON " + tableName + ".country_id=country.id"
                    + "  WHERE true"
                    + (countryId > 0 ? " AND " + tableName + ".country_id=?" : "")
                    + (cityMask != null && !cityMask.isEmpty() ? " AND " + tableName + ".title LIKE ?" : "")
                    + " ORDER BY " + tableName + ".title" + Page.toSqlLimit(page);

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                if(countryId > 0)
                    ps.setInt(index++, countryId);

                if(cityMask != null && !cityMask.isEmpty())
                    ps.setString(index++, cityMask);

                try (ResultSet rs = ps.executeQuery())
                {
                    while(rs.next())
                    {
                        list.add(getFromRS(rs));
                    }
                }

                // The total ignores LIMIT and must be read on the same connection right after the
                // query.
                Page.setRecordCount(page, ServerUtils.foundRows(con));
            }
            catch(Exception ex)
            {
                throw new BGException(ex);
            }
        }
    }

    /**
     * Возвращает количество городов в указанной стране.
     *
     * @param countryId ИД страны
     * @return Количество городов с указанным countryId
     */
    public int countryCityCount(int countryId) throws BGException
    {
        // getEntityCount gets the id and the column to compare it with.
        return super.getEntityCount(countryId, "country_id");
    }
}
