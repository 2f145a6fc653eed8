/*
 * Reads, pages, writes, deletes and counts houses in address_house, all on the caller's
 * connection. get and list share QUERY and the row mapper getFromRS, so every house read carries
 * its street, area and quarter titles and its street's city. list builds a WHERE clause from
 * optional filters, keeping the parameter list in step with the placeholders. It then sets the
 * page's total from the found-rows count.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * DAO для {@link House}: дома читаются вместе с названиями их улицы, района и квартала и с
 * городом улицы. DAO работает на соединении вызывающего.
 */
public class HouseDao
    extends AbstractDaoConstant
    implements AutoCloseable
{
    /**
     * The LEFT JOINs keep a house whose street, area or quarter row is missing. For such a house
     * the joined titles come back as SQL NULL, which getString turns into null and getInt into 0
     * for city_id.
     */
    private static final String QUERY = "SELECT house.*, street.title AS street_title, street.cityid AS city_id,"
            + " area.title AS area_title, quarter.title AS quarter_title FROM address_house AS house"
            + " LEFT JOIN address_street AS street ON street.id=house.street_id"
            + " LEFT JOIN address_area AS area ON area.id=house.areaid"
            + " LEFT JOIN address_quarter AS quarter ON quarter.id=house.quarterid";

    public HouseDao( Connection con )
    {
        super( con, "address_house", 0 );
    }

    /**
     * The labels must match QUERY: street_title, area_title, quarter_title and city_id are aliases
     * defined there, and the other labels are columns of house.*.
     */
    private House getFromRS( ResultSet rs )
        throws SQLException
    {
        return new House().setStreet( new IdTitle( rs.getInt( "street_id" ), rs.getString( "street_title" ) ) )
                .setArea( new IdTitle( rs.getInt( "areaid" ), rs.getString( "area_title" ) ) )
                .setQuarter( new IdTitle( rs.getInt( "quarterid" ), rs.getString( "quarter_title" ) ) )
                .setHouse( rs.getInt( "house" ) )
                .setFrac( rs.getString( "frac" ) )
                .setPostIndex( rs.getString( "box_index" ) )
                .setAmount( rs.getInt( "amount" ) )
                .setPodCount( rs.getInt( "pod_count" ) )
                .setComment( rs.getString( "comment" ) )
                .setCityId( rs.getInt( "city_id" ) )
                .setId( rs.getInt( "id" ) );
    }

    /**
     * Дом с кодом id или null.
     */
    public House get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( QUERY + " WHERE house.id=?" ) )
        {
            ps.setInt( 1, id );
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
     * Страница домов по улице, номеру и дроби. Коды и номер, не больше 0, и дробь null не
     * ограничивают выборку; page (null - все дома) получает число всех найденных.
     */
    public List<House> list( int cityId, int areaId, int streetId, int quarterId, int house, String frac, Page page )
        throws BGException
    {
        final List<Object> params = new ArrayList<>();
        // replace works because QUERY holds "SELECT " exactly once. MySQL's SQL_CALC_FOUND_ROWS
        // keeps the row count as it would be without LIMIT. The clause "WHERE true" lets every
        // later filter begin with " AND ".
        final StringBuilder query = new StringBuilder( QUERY.replace( "SELECT ", "SELECT SQL_CALC_FOUND_ROWS " ) ).append( " WHERE true" );
        addFilter( query, params, cityId, "street.cityid" );
        addFilter( query, params, areaId, "house.areaid" );
        addFilter( query, params, streetId, "house.street_id" );
        addFilter( query, params, quarterId, "house.quarterid" );
        addFilter( query, params, house, "house.house" );
        if( frac != null )
        {
            query.append( " AND house.frac=?" );
            params.add( frac );
        }
        // Sorting happens before the limit, so pages follow street title, then house number, then
        // fraction.
        query.append( " ORDER BY street.title, house.house, house.frac" ).append( Page.toSqlLimit( page ) );

        final List<House> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            // Parameters were added in the same order as their placeholders, so position n of the
            // array fills placeholder n.
            psSetParams( ps, params.toArray() );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
            // The count is taken after the select, on the same connection, because that session
            // holds MySQL's SQL_CALC_FOUND_ROWS total.
            Page.setRecordCount( page, ServerUtils.foundRows( con ) );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * A value of 0 or less adds no condition. For example, cityId 5 and house 12 with the other
     * codes 0 give " AND street.cityid=? AND house.house=?" and params [5, 12].
     */
    private static void addFilter( StringBuilder query, List<Object> params, int value, String column )
    {
        if( value > 0 )
        {
            query.append( " AND " ).append( column ).append( "=?" );
            params.add( value );
        }
    }

    /**
     * Записывает дом: изменяет дом с кодом больше 0, иначе добавляет новый и записывает его код в
     * дом.
     */
    public void update( House house )
        throws BGException
    {
        // The nine set calls below must follow the order of this column list. After them index is
        // 10, the next free placeholder, and it is handed on to executeUpdate with the house.
        try( PreparedStatement ps = prepareStatement( house, "street_id=?, areaid=?, quarterid=?, house=?, frac=?,"
                + " box_index=?, amount=?, pod_count=?, comment=?" ) )
        {
            int index = 1;
            ps.setInt( index++, id( house.getStreet() ) );
            ps.setInt( index++, id( house.getArea() ) );
            ps.setInt( index++, id( house.getQuarter() ) );
            ps.setInt( index++, house.getHouse() );
            // A null fraction is stored as "", so a house saved without a fraction is found by
            // list only when frac is "" (null means no frac filter).
            ps.setString( index++, house.getFrac() != null ? house.getFrac() : "" );
            ps.setString( index++, house.getPostIndex() );
            ps.setInt( index++, house.getAmount() );
            ps.setInt( index++, house.getPodCount() );
            ps.setString( index++, house.getComment() );
            executeUpdate( house, index, ps );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * A missing street, area or quarter is written as code 0.
     */
    private static int id( IdTitle item )
    {
        return item != null ? item.getId() : 0;
    }

    /**
     * Удаляет дом с кодом id.
     */
    public void delete( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Число домов улицы.
     */
    public int streetHouseCount( int streetId )
        throws BGException
    {
        return getEntityCount( streetId, "street_id" );
    }

    /**
     * Число домов района.
     */
    public int areaHouseCount( int areaId )
        throws BGException
    {
        // address_house spells the area and quarter columns without an underscore (areaid,
        // quarterid), unlike street_id.
        return getEntityCount( areaId, "areaid" );
    }

    /**
     * Число домов квартала.
     */
    public int quarterHouseCount( int quarterId )
        throws BGException
    {
        return getEntityCount( quarterId, "quarterid" );
    }

    /**
     * DAO работает на соединении вызывающего и своих ресурсов не держит: закрывать нечего.
     */
    @Override
    public void close()
    {
    }
}
