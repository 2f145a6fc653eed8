/*
 * Shared data access for address records that each belong to a city. The table name comes from the
 * subclass, and the table has cityid, title, title_prefix and title_suffix columns. Reads
 * left-join the city and the city's country, and getFromRS builds the bean, its City and its
 * Country from table-qualified column labels. Writes insert or update by id, and the list, get and
 * search methods differ only in the filter, ordering and paging they pass to AbstractAddressDao.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.CityItem;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

/**
 * Базовый DAO для элементов адреса, привязанных к городу.
 */
abstract class AbstractCityItemDao<B extends CityItem>
    extends AbstractAddressDao<B>
    implements Directory<B>
{
    public AbstractCityItemDao(Connection con, String tableName)
    {
        super(con, tableName);
    }

    @Override
    protected B getFromRS(ResultSet rs) throws SQLException, BGException
    {
        // Country and city are read through their join aliases; when a left join finds no row
        // these columns are SQL NULL and getInt gives 0.
        final Country country = new Country();
        country.setId(rs.getInt("country.id"));
        country.setTitle(rs.getString("country.title"));

        final City city = new City();
        city.setId(rs.getInt("city.id"));
        city.setCountryId(rs.getInt("city.country_id"));
        city.setTitle(rs.getString("city.title"));
        city.setCountry(country);

        // newBean must return the subclass's bean type; the cast is unchecked.
        final B result = (B)newBean();
        result.setId(rs.getInt(tableName + ".id"));
        result.setTitle(rs.getString(tableName + ".title"));
        result.setTitlePrefix(rs.getString(tableName + ".title_prefix"));
        result.setTitleSuffix(rs.getString(tableName + ".title_suffix"));
        result.setCity(city);
        // cityId is copied from the joined city, so it is 0 when no city row matched.
        result.setCityId(city.getId());

        return result;
    }

    @Override
    protected void updateImpl(B b) throws BGException, SQLException
    {
        // An id above 0 that has an existing row means UPDATE; an id of 0 or below, or an id with
        // no row, means INSERT.
        final B old = b.getId() > 0 ? get(b.getId()) : null;
        final boolean update = old != null;

        // Both forms use SET, with id last, either as the WHERE condition or as an assigned
        // column; e.g. id 12 that exists gives "UPDATE t SET cityid=?, title=?, title_prefix=?,
        // title_suffix=? WHERE id=?", and id 0 gives "INSERT INTO t SET ..., id=?".
        final String query = (update ? "UPDATE " : "INSERT INTO ") + tableName
                + " SET cityid=?, title=?, title_prefix=?, title_suffix=?"
                + (update ? " WHERE " : ", ") + "id=?";

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;
            // A set City object takes precedence over the bare cityId field.
            ps.setInt(index++, b.getCity() != null ? b.getCity().getId() : b.getCityId());
            ps.setString(index++, b.getTitle());
            ps.setString(index++, b.getTitlePrefix());
            ps.setString(index++, b.getTitleSuffix());
            // The id is bound in both forms because it is the fifth placeholder either way.
            ps.setInt(index++, b.getId());

            ps.executeUpdate();

            if(!update)
            {
                // After an insert, the bean takes the generated id read from the statement.
                b.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    @Override
    public List<B> directoryItems() throws Exception
    {
        return super.list(null, tableName + ".title");
    }

    @Override
    public B getDirectoryItem(String title) throws Exception
    {
        return super.get(tableName + ".title=?", title);
    }

    public B get(String title, int cityId) throws BGException
    {
        return super.get(tableName + ".title=? AND " + tableName + ".cityid=?", title, cityId);
    }

    public List<B> list(int cityId) throws BGException
    {
        return list("cityid=?", tableName + ".title", cityId);
    }

    public List<B> list(int cityId, String title) throws BGException
    {
        // A true flag switches off its half of the filter; e.g. cityId 0 and title "Len" bind
        // true, 0, false, "Len%", so any city matches and only titles starting with Len pass,
        // while a blank title makes the second flag true and drops the title condition.
        return list("(? OR cityid=?) AND (? OR " + tableName + ".title LIKE ?)", tableName + ".title", cityId <= 0, cityId, Utils.isBlankString(title), title + '%');
    }

    @Override
    protected List<B> list(String filter, String orderBy, Object... params) throws BGException
    {
        try
        {
            // Lists with a new Page; a SQLException goes to processException and, if that returns,
            // an empty list is given back.
            return listImpl(new Page(), filter, orderBy, params);
        }
        catch(SQLException e)
        {
            processException(e);
            return Collections.emptyList();
        }
    }

    protected List<B> listImpl(Page page, String filter, String orderBy, Object... params) throws BGException, SQLException
    {
        // Joins city and country so that getFromRS finds their columns under the city and country
        // aliases.
        final String join = "LEFT JOIN address_city AS city ON " + tableName + ".cityid=city.id"
                + " LEFT JOIN address_country AS country on city.country_id=country.id ";
        return super.listImpl(page, "country.*, city.*, " + tableName + ".*", join, filter, orderBy, params);
    }

    protected String getQueryById()
    {
        // Same joins as the list query, so a single lookup yields the column labels getFromRS
        // reads.
        return "SELECT * FROM " + tableName
                + " LEFT JOIN address_city AS city ON " + tableName + ".cityid=city.id"
                + " LEFT JOIN address_country AS country ON city.country_id=country.id"
                + " WHERE " + tableName + ".id=?";
    }

    @Override
    protected String getQuery()
    {
        // Ends with WHERE, so the caller appends its own condition.
        return "SELECT " + tableName + ".*, city.*, country.* FROM " + tableName
                + " LEFT JOIN address_city AS city ON " + tableName + ".cityid=city.id"
                + " LEFT JOIN address_country AS country ON city.country_id=country.id"
                + " WHERE ";
    }

    /**
     * Adds one item per row, mapped by function, to searchResult's list and sets the page's record
     * count; a null searchResult does nothing, and errors are logged and not rethrown, so the list
     * may hold the rows read before a failure.
     */
    protected <T> void searchStreetList(SearchResult<T> searchResult, int cityId, String mask, Function<ResultSet, T> function)
    {
        if(searchResult != null)
        {
            final Page page = searchResult.getPage();
            final List<T> list = searchResult.getList();

            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName
                    + " LEFT JOIN address_city AS city on " + tableName + ".cityid=city.id"
                    + " LEFT JOIN address_country AS country on city.country_id=country.id"
                    + " WHERE true"
                    + (cityId > 0 ? " AND " + tableName + ".cityid=?" : "")
                    + (mask != null && !mask.isEmpty() ? " AND " + tableName + ".title LIKE ?" : "")
                    + " ORDER BY " + tableName + ".title" + Page.toSqlLimit(page);

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                // Placeholders are bound in the same order as the optional conditions were
                // appended; mask is bound as given, so any LIKE wildcards must already be in it.
                if(cityId > 0)
                    ps.setInt(index++, cityId);

                if(mask != null && !mask.isEmpty())
                    ps.setString(index++, mask);

                try (ResultSet rs = ps.executeQuery())
                {
                    while(rs.next())
                    {
                        list.add(function.apply(rs));
                    }
                }

                // The FOUND_ROWS count of SQL_CALC_FOUND_ROWS ignores LIMIT and must be read on
                // the same connection straight after the query.
                Page.setRecordCount(page, ServerUtils.foundRows(con));
            }
            catch(Exception ex)
            {
                BGLogger.error(ex);
            }
        }
    }
}
