/*
 * Stores cost maps, which are an id and title directory, and their items, each a code with a cost,
 * title and comment. Both live in tables named from the module's table prefix and id. getTree
 * builds a prefix tree from the items sorted by code. exportMap walks that tree into tab-separated
 * text, and importMap parses the same layout back and writes each item through updateItemImpl.
 * Every write also touches the last-modification time under the key "zone_map_" plus the module
 * id.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class CostMapManager
    extends AbstractDirectoryIdDao<CostMap>
{
    private final String itemTableName;
    private final String destTableName;
    private final String codesTableName;

    public CostMapManager( Connection con, int moduleID )
    {
        // super must run first, so the prefix is looked up a second time below for the other table
        // names.
        super( con, TableManager.getPrefix( con, moduleID ) + "cost_map", moduleID );
        String prefix = TableManager.getPrefix( con, moduleID );
        codesTableName = prefix + "geographic_code_" + moduleID;
        destTableName = prefix + "dest_" + moduleID;
        itemTableName = prefix + "cost_map_item_" + moduleID;
    }

    @Override
    protected CostMap getFromRS( ResultSet rs )
        throws SQLException
    {
        CostMap result = new CostMap();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        return result;
    }

    @Override
    protected void updateImpl( CostMap b )
        throws SQLException
    {
        PreparedStatement ps;
        // An id of zero or below marks a new map. After the insert, the generated key is written
        // back into the bean.
        if( b.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO " + tableName + " (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE " + tableName + " SET title=? WHERE id=?" );
            // The id is bound as parameter 2 because both statements take the title as parameter
            // 1.
            ps.setInt( 2, b.getId() );
        }
        ps.setString( 1, b.getTitle() );
        ps.executeUpdate();
        if( b.getId() <= 0 ) {
            b.setId( ServerUtils.lastInsertId( ps ) );
        }
        ps.close();
        ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
    }

    public List<CostMap> list( String orderBy )
        throws BGException
    {
        // A null order falls back to sorting by title.
        if( orderBy == null )
        {
            orderBy = "title";
        }
        return list( null, orderBy );
    }

    public List<CostMap> directoryItems()
        throws Exception
    {
        return list( null );
    }

    @Override
    public CostMap getDirectoryItem( String title )
        throws Exception
    {
        return get( "title=?", title );
    }

    /**
     * Преобразование карты стоимости в древовидный вид
     * @param costMapId Id карты стоимости
     * @param destination требуется ли группировать по направлениям
     * @return Корневой элемент дерева
     */
    public CostMapItem getTree( int costMapId, boolean destination )
        throws BGException
    {
        // Builds a tree in which each item hangs under the nearest earlier item whose code is a
        // prefix of its own. Rows come sorted by code, so a prefix always arrives before its
        // extensions. For codes "7", "749", "7495", "78": "7" goes under the root, "749" under
        // "7", "7495" under "749", and "78" walks back past "749" to "7". The root's empty code is
        // a prefix of every code, so the walk never goes below level 0. path has 20 slots, so at
        // most 19 levels can nest.
        try
        {
            CostMapItem root = new CostMapItem();
            root.setCode( "" );

            if( destination )
            {
                // The LEFT JOINs keep items that have no geographic code. For these, getInt turns
                // the null destination id into 0 and the destination title stays null. This branch
                // does not read the comment.
                PreparedStatement ps = con.prepareStatement( "SELECT item.id, item.code, item.cost, codes.dest_id, dest.title, item.title FROM " +
                                                            itemTableName + " as item LEFT JOIN " + codesTableName +
                                                            " AS codes ON codes.code=item.code LEFT JOIN " + destTableName +
                                                            " AS dest ON dest.id=codes.dest_id WHERE item.map_id=? ORDER BY item.code" );

                // массив. в path[i] лежит последний элемент на i-ом уровне
                CostMapItem[] path = new CostMapItem[20];
                String lastCode = root.getCode();
                int level = 0;
                path[level] = root;

                ps.setInt( 1, costMapId );
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                {
                    String currCode = rs.getString( 2 );
                    CostMapItem code = new CostMapItem();
                    code.setId( rs.getInt( 1 ) );
                    code.setCode( currCode );
                    code.setCost( rs.getBigDecimal( 3 ) );
                    code.setDestinationId( rs.getInt( 4 ) );
                    code.setDestination( rs.getString( 5 ) );
                    code.setTitle( rs.getString( 6 ) );

                    // определяем, вложенный в прошлый ли элемент этот
                    if( !currCode.startsWith( lastCode ) )
                    {
                        // The empty body is deliberate, because the condition itself steps level
                        // back until path[level] is a prefix of the current code.
                        while( --level >= 0 && !currCode.startsWith( path[level].getCode() ) )
                        {}
                    }
                    CostMapItem parent = path[level];
                    parent.addChild( code );
                    // The new node becomes the deepest entry on the path, so the next row can nest
                    // under it.
                    path[++level] = code;
                    lastCode = currCode;
                }

                rs.close();
                ps.close();
            }
            else
            {
                // Without destinations, the comment is read instead, and this is the tree that
                // exportMap uses.
                PreparedStatement ps = con.prepareStatement( "SELECT item.id, item.code, item.cost, item.title, item.comment FROM " +
                        itemTableName + " as item WHERE item.map_id=? ORDER BY item.code" );

                // массив. в path[i] лежит последний элемент на i-ом уровне
                CostMapItem[] path = new CostMapItem[20];
                String lastCode = root.getCode();
                int level = 0;
                path[level] = root;

                ps.setInt( 1, costMapId );
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                {
                    String currCode = rs.getString( 2 );
                    CostMapItem code = new CostMapItem();
                    code.setId( rs.getInt( 1 ) );
                    code.setCode( currCode );
                    code.setCost( rs.getBigDecimal( 3 ) );
                    code.setTitle( rs.getString( 4 ) );
                    code.setComment( rs.getString( 5 ) );

                    // определяем, вложенный в прошлый ли элемент этот
                    if( !currCode.startsWith( lastCode ) )
                    {
                        while( --level >= 0 && !currCode.startsWith( path[level].getCode() ) )
                        {}
                    }
                    CostMapItem parent = path[level];
                    parent.addChild( code );
                    path[++level] = code;
                    lastCode = currCode;
                }

                rs.close();
                ps.close();
            }

            return root;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void updateItem( int costMapId, CostMapItem item )
        throws BGException
    {
        try
        {
            // Runs a single upsert, then closes and clears the cached statements so they do not
            // outlive this call.
            updateItemImpl( costMapId, item );
            if( updateItemPS != null )
            {
                updateItemPS.close();
                updateItemPS = null;
            }
            if( insertItemPS != null )
            {
                insertItemPS.close();
                insertItemPS = null;
            }
            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Prepared lazily by updateItemImpl and reused across calls, which lets importMap write many
     * items with two statements.
     */
    private PreparedStatement insertItemPS = null;
    private PreparedStatement updateItemPS = null;

    /**
     * Upserts by the pair of map id and code. It tries the update first and inserts only when the
     * update reports zero rows affected.
     */
    private void updateItemImpl( int costMapId, CostMapItem item )
        throws SQLException
    {
        if( updateItemPS == null ) {
            updateItemPS = con.prepareStatement( "UPDATE " + itemTableName + " SET cost=?, title=?, comment=? WHERE map_id=? AND code=?" );
        }

        updateItemPS.setBigDecimal( 1, item.getCost() );
        updateItemPS.setString( 2, item.getTitle() );
        updateItemPS.setString( 3, item.getComment() );
        updateItemPS.setInt( 4, costMapId );
        updateItemPS.setString( 5, item.getCode() );

        if( updateItemPS.executeUpdate() == 0 )
        {
            if( insertItemPS == null )
                insertItemPS = con.prepareStatement( "INSERT INTO " + itemTableName + " (map_id, code, cost, title, comment) VALUES (?,?,?,?,?)" );
            insertItemPS.setInt( 1, costMapId );
            insertItemPS.setString( 2, item.getCode() );
            insertItemPS.setBigDecimal( 3, item.getCost() );
            insertItemPS.setString( 4, item.getTitle() );
            insertItemPS.setString( 5, item.getComment() );
            insertItemPS.executeUpdate();
        }

        ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
    }

    public void deleteItem( int costMapId, String code )
        throws BGException
    {
        try
        {
            // Removes only the row with this exact code. Rows whose codes extend it are separate
            // and stay.
            PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTableName + " WHERE map_id=? AND code=?" );
            ps.setInt( 1, costMapId );
            ps.setString( 2, code );
            ps.executeUpdate();
            ps.close();
            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Reads one item per line. The fields are split on runs of tabs. Two fields mean code and
     * cost. Three or more mean code, title and cost, with an optional fourth comment. Lines with
     * fewer than two fields are skipped. A blank title becomes null, and a blank comment falls
     * back to the code field. The line "7495\tCity\t1,50" gives title "City", cost 1.50 and
     * comment "7495".
     */
    public void importMap( int costMapId, String data, String prfx, boolean update )
        throws BGException
    {
        try
        {
            if( Utils.isBlankString( prfx ) )
            {
                prfx = null;
            }
            List<CostMapItem> result = new ArrayList<CostMapItem>();
            String[] strings = data.split( "\n" );
            for( String string : strings ) {
                String[] params = string.split( "[\\t]+" );
                if( params.length > 1 ) {
                    String comment = null;
                    if( params.length > 3 ) {
                        comment = params[3];
                    }
                    if( Utils.isBlankString( comment ) ) {
                        comment = params[0];
                    }
                    BigDecimal cost;
                    String title;
                    if( params.length > 2 ) {
                        // The comma becomes a dot so decimal commas parse. A cost that cannot be
                        // parsed becomes null instead of failing.
                        cost = Utils.parseBigDecimal( params[2].trim().replaceAll( ",", "." ), null );
                        title = params[1];
                        if( Utils.isBlankString( title ) ) {
                            title = null;
                        }
                    } else {
                        cost = Utils.parseBigDecimal( params[1].trim().replaceAll( ",", "." ), null );
                        title = null;
                    }
                    // One line can yield several items, one for each code that parsePrefixes
                    // returns, and each gets the same cost, title and comment. A non-blank prfx is
                    // prepended to each code.
                    List<String> prefixes = GeographicCodeManager.parsePrefixes( params[0], true );
                    for( String prefix : prefixes )
                    {
                        CostMapItem item = new CostMapItem();
                        if( prfx == null ) {
                            item.setCode( prefix );
                        } else {
                            item.setCode( prfx + prefix );
                        }
                        item.setCost( cost );
                        item.setTitle( title );
                        item.setComment( comment );
                        result.add( item );
                    }
                }
            }

            // Without update, every existing item of the map is deleted first, so the import
            // replaces the map. With update, it merges over the existing items. The parsing above
            // has already finished before anything is deleted.
            if( !update ) {
                PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTableName + " WHERE map_id=?" );
                ps.setInt( 1, costMapId );
                ps.executeUpdate();
                ps.close();
            }
            for( CostMapItem item : result ) {
                updateItemImpl( costMapId, item );
            }

            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public String exportMap( int costMapId, String code )
        throws BGException
    {
        // A non-blank code narrows the export to that code's subtree. If findCode gives null, the
        // result is an empty string.
        CostMapItem root = getTree( costMapId, false );
        if( Utils.notBlankString( code ) ) {
            root = root.findCode( code );
        }
        StringBuilder result = new StringBuilder( 100 );
        if( root != null ) {
            exportMap( root, result );
        }
        return result.toString();
    }

    /**
     * Writes descendants depth-first, each parent before its children, but never the starting node
     * itself. Each line is code, title, cost and comment separated by tabs, which is the
     * four-field layout that importMap reads. A null cost is written as an empty field.
     */
    private void exportMap( final CostMapItem item, final StringBuilder sb )
    {
        List<CostMapItem> children = item.getChildren();
        if( children != null ) {
            for( CostMapItem child : children ) {
                String cost = child.getCost() != null ? child.getCost().toString() : "";
                sb.append( child.getCode() )
                    .append( "\t" )
                    .append( Utils.maskNull( child.getTitle() ) )
                    .append( "\t" )
                    .append( cost )
                    .append( "\t" )
                    .append( Utils.maskNull( child.getComment() ) )
                    .append( "\n" );
                exportMap( child, sb );
            }
        }
    }
}
