/*
 * Reads and writes countries in address_country, each holding an id and a title. Saving inserts or
 * updates by id, the list and get methods filter on title, and searchCountryList fills a paged
 * search result along with its total count.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

/**
 * DAO для {@link Country}.
 */
public class CountryDao
        extends AbstractAddressDao<Country>
        implements Directory<Country>
{
    public CountryDao(Connection con)
    {
        super(con, "address_country");
    }

    @Override
    protected Country newBean()
    {
        return new Country();
    }

    @Override
    protected Country getFromRS(ResultSet rs) throws SQLException, BGException
    {
        // Only the common fields are read, since country queries need no join.
        return super.getBaseFromRS(rs);
    }

    @Override
    protected void updateImpl(Country country) throws BGException, SQLException
    {
        Objects.requireNonNull(country);

        // An id above 0 with an existing row updates; otherwise "INSERT INTO address_country SET
        // title=?, id=?" runs and the generated key becomes the id.
        final Country old = country.getId() > 0 ? get(country.getId()) : null;
        final boolean update = old != null;

        final String query = (update ? "UPDATE " : "INSERT INTO ") + tableName
                + " SET title=?"
                + (update ? " WHERE " : ", ") + "id=?";

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;
            ps.setString(index++, country.getTitle());
            // id is the last placeholder in both forms, so it is always bound.
            ps.setInt(index++, country.getId());

            ps.executeUpdate();

            if(!update)
            {
                country.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    @Override
    public List<Country> directoryItems() throws Exception
    {
        return super.list(null, "title");
    }

    public List<Country> list(String title) throws BGException
    {
        // A blank title binds true and turns the LIKE off; otherwise a title such as "Ab" becomes
        // the prefix match "Ab%".
        return super.list("(? OR title LIKE ?)", "title", Utils.isBlankString(title), title + '%');
    }

    @Override
    public Country getDirectoryItem(String title) throws Exception
    {
        return super.get("title=?", title);
    }

    public void searchCountryList(SearchResult<Country> searchResult, String countryMask) throws BGException
    {
        if(searchResult != null)
        {
            final Page page = searchResult.getPage();
            final List<Country> list = searchResult.getList();

            // The mask is bound without added wildcards; an empty or null mask lists all countries
            // within the page limit.
            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName
                    + " WHERE true"
                    + (countryMask != null && !countryMask.isEmpty() ? " AND " + tableName + ".title LIKE ?" : "")
                    + " ORDER BY " + tableName + ".title" + Page.toSqlLimit(page);

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                if(countryMask != null && !countryMask.isEmpty())
                    ps.setString(index++, countryMask);

                try (ResultSet rs = ps.executeQuery())
                {
                    while(rs.next())
                    {
                        list.add(getFromRS(rs));
                    }
                }

                // Total matches ignoring LIMIT, read on the same connection right after the query.
                Page.setRecordCount(page, ServerUtils.foundRows(con));
            }
            catch(Exception ex)
            {
                // Any failure, including in the count, reaches the caller wrapped in BGException.
                throw new BGException(ex);
            }
        }
    }
}
