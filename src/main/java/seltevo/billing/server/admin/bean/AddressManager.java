/*
 * Reads address data over one JDBC connection supplied by the caller. It offers a paged, filtered
 * house search that can also attach area, quarter, street, city and country records, and a lookup
 * of one contract's address parameter flattened into an AddressStruct. The house search runs up to
 * two queries in a fixed order: the house query with optional joins, then, when cities are wanted,
 * one city query keyed by the city ids collected from the first result. The private row readers
 * turn prefixed columns of the current row into beans. Failures are caught and printed, so callers
 * get partial results or null instead of an exception.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

public class AddressManager
{
    /**
     * Connection owned by the caller; no method here closes it, and every statement in this class
     * runs on it.
     */
    private Connection con;

    public AddressManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Fills the result's list with matching houses and sets the page's record count. Filter ids of
     * zero or below add no condition, and houseFrac is split by AddressUtils into a house number
     * and a fraction. City ids come only from the area, quarter and street items attached to each
     * house, which this method sets only when forceInfo is true. forceCountry is read only inside
     * the forceCity branch.
     */
    public void searchHouseList(SearchResult<AddressHouse> result, int areaId, int quarterId, int streetId, String houseFrac, boolean forceInfo, boolean forceCity, boolean forceCountry)
    {
        // A null result makes the whole call do nothing.
        if(result != null)
        {
            Page page = result.getPage();
            List<AddressHouse> list = result.getList();

            try
            {
                ResultSet rs = null;
                PreparedStatement ps = null;

                StringBuilder query = new StringBuilder();
                // MySQL's SQL_CALC_FOUND_ROWS keeps the total match count, ignoring LIMIT,
                // available for the found-rows read after the loop.
                query.append("SELECT SQL_CALC_FOUND_ROWS").append(" * FROM ").append("address_house");
                query.append(" AS house ");

                // The area., quarter. and street. prefixes read in the loop exist only when these
                // joins are added.
                if(forceInfo)
                {
                    query.append(" LEFT JOIN ").append("address_area");
                    query.append(" AS area ON area.id=house.areaid");

                    query.append(" LEFT JOIN ").append("address_quarter");
                    query.append(" AS quarter ON quarter.id=house.quarterid");

                    query.append(" LEFT JOIN ").append("address_street");
                    query.append(" AS street ON street.id=house.street_id");
                }

                // WHERE true lets each optional filter be appended the same way, as " AND ...".
                query.append(" WHERE true");

                if(areaId > 0)
                {
                    query.append(" AND house.areaid=").append(areaId);
                }
                if(quarterId > 0)
                {
                    query.append(" AND house.quarterid=").append(quarterId);
                }
                if(streetId > 0)
                {
                    query.append(" AND house.street_id=").append(streetId);
                }

                // Only a parsed value of 0 or more adds a filter, so the -1 passed as parseInt's
                // fallback leaves house numbers unfiltered.
                int house = Utils.parseInt(AddressUtils.getHouse(houseFrac), -1);
                if(house > -1)
                {
                    query.append(" AND house.house=").append(house);
                }

                String frac = AddressUtils.getHouseFrac(houseFrac);
                // The LIKE placeholder is added only for a non-empty fraction and is bound below
                // under the same test, which keeps placeholder and parameter in step. The fraction
                // is bound as given, so it matches like an exact value unless it contains % or _.
                if(frac.isEmpty() == false)
                {
                    query.append(" AND house.frac LIKE ?");
                }

                // A fixed order, by number and then fraction, keeps page boundaries consistent
                // between calls.
                query.append(" ORDER BY house.house, house.frac");
                query.append(Page.toSqlLimit(page));

                ps = con.prepareStatement(query.toString());

                // qn holds the next parameter index, so further placeholders can be bound in
                // order.
                int qn = 1;
                if(frac.isEmpty() == false)
                {
                    ps.setString(qn++, frac);
                }

                rs = ps.executeQuery();
                while(rs.next())
                {
                    // A row whose house columns cannot be read yields null and is skipped instead
                    // of ending the search.
                    AddressHouse addressHouse = getAddressHouseData(rs, "house.");
                    if(addressHouse != null)
                    {
                        if(forceInfo)
                        {
                            addressHouse.setAddressArea(getAddressItemData(rs, "area."));
                            addressHouse.setAddressQuarter(getAddressItemData(rs, "quarter."));
                            addressHouse.setAddressStreet(getAddressItemData(rs, "street."));
                        }

                        list.add(addressHouse);
                    }
                }
                rs.close();
                // The found-rows count must be read right after the search on the same connection,
                // before the city query, or it would describe a different statement.
                Page.setRecordCount(page, ServerUtils.foundRows(con));
                ps.close();

                if(forceCity)
                {
                    StringBuilder cityIds = new StringBuilder();

                    // Each house contributes at most one city id, from the first present item
                    // among street, quarter and area. Street and quarter also need an id above 0,
                    // which excludes a left join with no match (JDBC reads NULL as 0). Area is
                    // used whenever it is present. Duplicate ids are kept, which an IN list
                    // accepts.
                    for(AddressHouse addressHouse : list)
                    {
                        AddressItem addressItem = addressHouse.getAddressStreet();
                        if(addressItem != null && addressItem.getId() > 0)
                        {
                            cityIds.append(", ").append(addressItem.getCityId());
                            continue;
                        }

                        addressItem = addressHouse.getAddressQuarter();
                        if(addressItem != null && addressItem.getId() > 0)
                        {
                            cityIds.append(", ").append(addressItem.getCityId());
                            continue;
                        }

                        addressItem = addressHouse.getAddressArea();
                        if(addressItem != null)
                        {
                            cityIds.append(", ").append(addressItem.getCityId());
                        }
                    }

                    // With nothing collected the list would be "IN ( )", so the city query is
                    // skipped.
                    if(cityIds.length() > 0)
                    {
                        Map<Integer, City> addressCityMap = new HashMap<Integer, City>();

                        query = new StringBuilder();
                        query.append("SELECT").append(" * FROM ").append("address_city");
                        query.append(" AS city ");

                        if(forceCountry)
                        {
                            query.append(" LEFT JOIN ").append("address_country");
                            query.append(" AS country ON country.id=city.country_id");
                        }

                        // Every id was prefixed with ", ", so substring(2) drops the leading
                        // separator: ids 5 and 7 give ", 5, 7", then "IN ( 5, 7 )".
                        query.append(" WHERE city.id IN ( ").append(cityIds.substring(2)).append(" )");

                        ps = con.prepareStatement(query.toString());
                        rs = ps.executeQuery();
                        while(rs.next())
                        {
                            City addressCity = getCityData(rs, "city.");

                            if(forceCountry && addressCity != null)
                            {
                                addressCity.setCountry(getCountryData(rs, "country."));
                            }

                            // Keyed by city id so each item can find its city below; a repeated id
                            // just overwrites the same entry.
                            addressCityMap.put(addressCity.getId(), addressCity);
                        }
                        rs.close();
                        ps.close();

                        // Unlike the id collection, every present item gets a city here, looked up
                        // by its own city id; ids the query did not return set the city to null.
                        for(AddressHouse addressHouse : list)
                        {
                            AddressItem addressItem = addressHouse.getAddressStreet();
                            if(addressItem != null)
                            {
                                addressItem.setCity(addressCityMap.get(addressItem.getCityId()));
                            }

                            addressItem = addressHouse.getAddressQuarter();
                            if(addressItem != null)
                            {
                                addressItem.setCity(addressCityMap.get(addressItem.getCityId()));
                            }

                            addressItem = addressHouse.getAddressArea();
                            if(addressItem != null)
                            {
                                addressItem.setCity(addressCityMap.get(addressItem.getCityId()));
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // The list keeps any rows already added, and the record count is not updated if
                // the failure came before it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the address stored for one contract parameter, joining house, area, street, city,
     * quarter and country for their titles. Columns are read by position, so the select list and
     * the setter chain must stay in the same order. Only the first row is used, and null is
     * returned when there is no row or on failure.
     */
    public AddressStruct getAddress(int contractId, int parameterId)
    {
        AddressStruct result = null;

        // City and country are reached through the street, not the area or quarter, so a house
        // without a street gets no city or country title.
        String query = "SELECT aarea.title, acity.title, params.comment, params.flat,"
                + "  params.floor, ahouse.frac, ahouse.house, ahouse.box_index, params.pod,"
                + "  aquarter.title, params.room, astreet.title, params.hid, params.address,"
                + " acountry.title FROM contract_parameter_type_2 as params"
                + " LEFT JOIN address_house as ahouse ON params.hid = ahouse.id"
                + " LEFT JOIN address_area as aarea ON ahouse.areaid = aarea.id"
                + " LEFT JOIN address_street as astreet ON ahouse.street_id = astreet.id"
                + " LEFT JOIN address_city as acity ON astreet.cityid = acity.id"
                + " LEFT JOIN address_quarter as aquarter ON ahouse.quarterid = aquarter.id"
                + " LEFT JOIN address_country as acountry ON acity.country_id = acountry.id"
                + " WHERE params.cid = ? AND params.pid = ?";

        // try-with-resources closes the statement and result set even when reading fails.
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            ps.setInt(2, parameterId);

            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    // A floor or pod of "-1" becomes an empty string; every other column,
                    // including the house number, passes through as text.
                    result = new AddressStruct()
                            .setArea(rs.getString(1))
                            .setCity(rs.getString(2))
                            .setComment(rs.getString(3))
                            .setFlat(rs.getString(4))
                            .setFloor(rs.getString(5).equals("-1") ? "" : rs.getString(5))
                            .setFrac(rs.getString(6))
                            .setHouse(rs.getString(7))
                            .setIndex(rs.getString(8))
                            .setPod(rs.getString(9).equals("-1") ? "" : rs.getString(9))
                            .setQuarter(rs.getString(10))
                            .setRoom(rs.getString(11))
                            .setStreet(rs.getString(12))
                            .setHouseId(rs.getInt(13))
                            .setFullAddress(rs.getString(14))
                            .setCountry(rs.getString(15));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The row readers share one pattern: they copy prefix-qualified columns of the current row
     * into a new bean and return null if any read throws, so the bean is either complete or
     * absent.
     */
    private Country getCountryData(ResultSet rs, String prefix)
    {
        Country country = new Country();
        try
        {
            country.setId(rs.getInt(prefix + "id"));
            country.setTitle(rs.getString(prefix + "title"));
        }
        catch(Exception e)
        {
            country = null;
        }

        return country;
    }

    /**
     * Needs the id, country_id and title columns under the given prefix.
     */
    private City getCityData(ResultSet rs, String prefix)
    {
        City city = new City();
        try
        {
            city.setId(rs.getInt(prefix + "id"));
            city.setCountryId(rs.getInt(prefix + "country_id"));
            city.setTitle(rs.getString(prefix + "title"));
        }
        catch(Exception e)
        {
            city = null;
        }

        return city;
    }

    /**
     * Serves area, quarter and street rows alike, so each of those tables must expose id, cityid
     * and title.
     */
    private AddressItem getAddressItemData(ResultSet rs, String prefix)
    {
        AddressItem addressItem = new AddressItem();
        try
        {
            addressItem.setId(rs.getInt(prefix + "id"));
            addressItem.setCityId(rs.getInt(prefix + "cityid"));
            addressItem.setTitle(rs.getString(prefix + "title"));
        }
        catch(Exception e)
        {
            addressItem = null;
        }

        return addressItem;
    }

    /**
     * house is read as an int, while frac and comment stay strings; one unreadable column makes
     * the whole house null.
     */
    private AddressHouse getAddressHouseData(ResultSet rs, String prefix)
    {
        AddressHouse addressHouse = new AddressHouse();
        try
        {
            addressHouse.setId(rs.getInt(prefix + "id"));
            addressHouse.setAreaId(rs.getInt(prefix + "areaid"));
            addressHouse.setQuarterId(rs.getInt(prefix + "quarterid"));
            addressHouse.setStreetId(rs.getInt(prefix + "street_id"));
            addressHouse.setHouse(rs.getInt(prefix + "house"));
            addressHouse.setFrac(rs.getString(prefix + "frac"));
            addressHouse.setComment(rs.getString(prefix + "comment"));
        }
        catch(Exception e)
        {
            addressHouse = null;
        }

        return addressHouse;
    }
}
