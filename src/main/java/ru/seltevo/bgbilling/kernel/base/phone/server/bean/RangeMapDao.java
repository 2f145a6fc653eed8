/*
 * Stores named range maps and their dated range items in per-module tables, and converts a map's
 * items to and from tab-separated text. Map rows go through the inherited directory DAO via
 * getFromRS and updateImpl, which use the table name given to the superclass. Item rows go through
 * listItems, updateItem, deleteItem, importMap and exportMap, all on itemTableName. Both
 * updateItem and importMap write through updateItemImpl, which lazily prepares two shared
 * statements and reuses them while they stay open. Each write also records a modification time
 * under the key "zone_map_" plus the module id.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class RangeMapDao
    extends AbstractDirectoryIdDao<RangeMap>
{
    /**
     * Item table name: module prefix, then "range_map_item_", then the module id, e.g. prefix "p_"
     * and module 5 give "p_range_map_item_5".
     */
    private final String itemTableName;

    /**
     * Accepts only a comma-separated list of id or title, each optionally followed by asc or desc,
     * in any letter case. For example "title desc, id" matches, while "name" or "title; x" fail
     * and make list fall back to "title".
     */
    private static final Pattern ORDER_PATTERN = Pattern.compile(
        "\\s*(id|title)(\\s+(asc|desc))?(\\s*,\\s*(id|title)(\\s+(asc|desc))?)*\\s*", Pattern.CASE_INSENSITIVE);

    public RangeMapDao(Connection con, int moduleId)
    {
        super(con, TableManager.getPrefix(con, moduleId) + "range_map", moduleId);
        
        // The item table uses the same module prefix as the map table passed to the superclass.
        String prefix = TableManager.getPrefix(con, moduleId);
        this.itemTableName = prefix + "range_map_item_" + this.moduleId;
    }

    @Override
    protected RangeMap getFromRS(ResultSet rs)
        throws SQLException
    {
        // Only the id and title columns are mapped into the bean.
        RangeMap result = new RangeMap();
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        return result;
    }

    @Override
    protected void updateImpl(RangeMap b)
        throws BGException, SQLException
    {
        PreparedStatement ps;
        // A non-positive id means a new row. RETURN_GENERATED_KEYS lets lastInsertId read the new
        // key after the insert.
        if( b.getId() <=0 )
        {
            ps = con.prepareStatement("INSERT INTO " + tableName + " (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
        }
        else
        {
            ps = con.prepareStatement("UPDATE " + tableName + " SET title=? WHERE id=?");
            ps.setInt(2, b.getId());
        }
        // Title is parameter 1 in both the INSERT and the UPDATE, so this one call serves both.
        // The id is parameter 2 and is bound only for the UPDATE.
        ps.setString(1, b.getTitle());
        ps.executeUpdate();

        // The generated id is read back before ps is closed, because the keys come from this
        // statement.
        if( b.getId() <=0 )
        {
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();

        ServerUtils.changeLastModificationTime(con, "zone_map_"+moduleId);
    }

    public List<RangeMap> list(final String orderBy)
        throws BGException
    {
        String order = orderBy;
        // A null order, or any text outside ORDER_PATTERN, sorts by title instead.
        if( orderBy == null || !ORDER_PATTERN.matcher(orderBy).matches() )
        {
            order = "title";
        }
        return list(null, order);
    }
    
    public List<RangeMap> directoryItems()
        throws Exception
    {
        // The cast picks the one-argument overload, so directory items come back sorted by title.
        return list((String)null);
    }
    
    @Override
    public RangeMap getDirectoryItem(String title)
        throws Exception
    {
        // Finds a map by exact title, passed as a bound parameter.
        return get("title=?", new Object[]{ title });
    }
    
    /**
     * With a null date every item of the map is returned. Otherwise only items whose date interval
     * contains the date are returned, and a null dateFrom or dateTo counts as an open end. Rows
     * are sorted by rangeFrom.
     */
    public List<RangeMapItem> listItems(int costMapId, Date date)
        throws BGException
    {
        try
        {
            ArrayList<RangeMapItem> result = new ArrayList<RangeMapItem>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT item.id, item.rangeFrom, item.rangeTo, item.dateFrom, item.dateTo, item.title, item.comment FROM ");
            sb.append(itemTableName);
            sb.append(" as item WHERE item.mapId=?");
            if( date != null )
            {
                sb.append(" AND (item.dateFrom IS NULL OR item.dateFrom<=?) AND (item.dateTo IS NULL OR item.dateTo>=?)");
            }
            sb.append(" ORDER BY item.rangeFrom");
            PreparedStatement ps = con.prepareStatement(sb.toString());
            ps.setInt(1, costMapId);
            if( date != null )
            {
                // The same date fills both interval placeholders. These placeholders exist only
                // when date is non-null, so the bindings must stay inside the same condition as
                // the SQL fragment.
                ps.setDate(2, TimeUtils.convertDateToSqlDate(date));
                ps.setDate(3, TimeUtils.convertDateToSqlDate(date));
            }

            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                RangeMapItem code = new RangeMapItem();
                // Columns are read by position, so these indexes must follow the SELECT column
                // order.
                code.setId(rs.getInt(1));
                code.setRangeFrom(rs.getString(2));
                code.setRangeTo(rs.getString(3));
                code.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate(4)));
                code.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate(5)));
                code.setTitle(rs.getString(6));
                code.setComment(rs.getString(7));
                result.add(code);
            }
            rs.close();
            ps.close();
            result.trimToSize();
            return result;
        }
        catch(SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * After the single write, both cached statements are closed and cleared, so the next call
     * prepares fresh ones. The modification time is then recorded.
     */
    public void updateItem(int costMapId, RangeMapItem item)
        throws BGException
    {
        try
        {
            updateItemImpl(costMapId, item);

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

            ServerUtils.changeLastModificationTime(con, "zone_map_"+moduleId);
        }
        catch(SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Cached statements shared by every updateItemImpl call on this DAO instance. Each is created
     * on first use and re-bound on each call.
     */
    private PreparedStatement insertItemPS = null;
    private PreparedStatement updateItemPS = null;
    /**
     * Positive id updates the item, but only within the given map. Otherwise it inserts a new row.
     * The new id is written back into the item.
     */
    private void updateItemImpl(int rangeMapId, RangeMapItem item)
        throws SQLException
    {
        if( item.getId() > 0 )
        {
            if( updateItemPS == null )
            {
                // The WHERE clause also matches mapId, so an id that belongs to another map
                // updates no row.
                updateItemPS = con.prepareStatement("UPDATE "+itemTableName+" SET rangeFrom=?, rangeTo=?, dateFrom=?, dateTo=?, title=?, comment=? WHERE mapId=? AND id=?");
            }

            updateItemPS.setString(1, item.getRangeFrom());
            updateItemPS.setString(2, item.getRangeTo());
            updateItemPS.setDate(3, TimeUtils.convertDateToSqlDate(item.getDateFrom()));
            updateItemPS.setDate(4, TimeUtils.convertDateToSqlDate(item.getDateTo()));
            updateItemPS.setString(5, item.getTitle());
            updateItemPS.setString(6, item.getComment());
            updateItemPS.setInt(7, rangeMapId);
            updateItemPS.setInt(8, item.getId());
            updateItemPS.executeUpdate();
        }
        else
        {
            if( insertItemPS == null )
            {
                insertItemPS = con.prepareStatement("INSERT INTO "+itemTableName+" (mapId, rangeFrom, rangeTo, dateFrom, dateTo, title, comment) VALUES (?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            }
            insertItemPS.setInt(1, rangeMapId);
            insertItemPS.setString(2, item.getRangeFrom());
            insertItemPS.setString(3, item.getRangeTo());
            insertItemPS.setDate(4, TimeUtils.convertDateToSqlDate(item.getDateFrom()));
            insertItemPS.setDate(5, TimeUtils.convertDateToSqlDate(item.getDateTo()));
            insertItemPS.setString(6, item.getTitle());
            insertItemPS.setString(7, item.getComment());
            insertItemPS.executeUpdate();
            item.setId(ServerUtils.lastInsertId(insertItemPS));
        }

        // This runs once per written item, so an import records the time for every line as well as
        // once at the end.
        ServerUtils.changeLastModificationTime(con, "zone_map_"+moduleId);
    }

    public void deleteItem(int rangeMapId, int id)
        throws BGException
    {
        try
        {
            // Matching on both mapId and id means that a pair from different maps deletes nothing
            // and raises no error.
            PreparedStatement ps = con.prepareStatement("DELETE FROM "+itemTableName+" WHERE mapId=? AND id=?");
            ps.setInt(1, rangeMapId);
            ps.setInt(2, id);
            ps.executeUpdate();
            ps.close();
            
            ServerUtils.changeLastModificationTime(con, "zone_map_"+moduleId);
        }
        catch(SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * The whole text is parsed into items before any database write. Then the map's existing items
     * are deleted if update is false, and each parsed item is written with updateItemImpl. No id
     * is set on the parsed items, so updateItemImpl's id check decides between insert and update.
     */
    public void importMap(int costMapId, String data, String prfx, boolean update)
        throws BGException
    {
        try
        {
            // A blank prefix is treated as no prefix.
            if( Utils.isBlankString(prfx) )
            {
                prfx = null;
            }

            List<RangeMapItem> result = new ArrayList<RangeMapItem>();

            String[] strings = data.split("\n");
            for( String string : strings )
            {
                // A limit of -1 keeps trailing empty fields. So "100\t\t\t\t" yields five fields,
                // and params.length follows the count of tabs.
                String[] params = string.split("[\\t]",-1);
                // Blank lines are skipped: a range needs its bounds.
                if( Utils.notBlankString(params[0]) )
                {
                    String title = null;
                    Date dateFrom = null;
                    Date dateTo = null;

                    String comment = null;
                    // The comment comes from the fifth column. If that column is missing or blank,
                    // the raw range text is used, e.g. "100-199" becomes the comment of a line
                    // that has no fifth field.
                    if( params.length > 4 )
                    {
                        comment = params[4];
                    }
                    if(Utils.isBlankString(comment))
                    {
                        comment = params[0];
                    }

                    // Four or more fields are read as range, title, dateFrom, dateTo, comment,
                    // which is the layout exportMap writes. Fewer fields are read as range,
                    // dateFrom, dateTo, and the title stays null.
                    if( params.length > 3 )
                    {
                        dateFrom = TimeUtils.parseDate(params[2].trim(), "dd.MM.yyyy");
                        dateTo = TimeUtils.parseDate(params[3].trim(), "dd.MM.yyyy");

                        title = params[1];
                        if(Utils.isBlankString(title))
                        {
                            title = null;
                        }
                    }
                    else
                    {
                        if( params.length > 1 )
                        {
                            dateFrom = TimeUtils.parseDate(params[1].trim(), "dd.MM.yyyy");
                        }
                        if( params.length > 2 )
                        {
                            dateTo = TimeUtils.parseDate(params[2].trim(), "dd.MM.yyyy");
                        }
                    }

                    String rangeFrom;
                    String rangeTo;
                    // The range is split at the first '-': "100-199" gives "100" and "199", and
                    // "1-2-3" gives "1" and "2-3". Text with no '-' gives equal bounds, e.g. "555"
                    // gives "555" and "555".
                    int index = params[0].indexOf('-');
                    if( index >= 0 )
                    {
                        rangeFrom = params[0].substring(0, index);
                        rangeTo = params[0].substring(index + 1, params[0].length());
                    }
                    else
                    {
                        rangeFrom = params[0];
                        rangeTo = params[0];
                    }

                    RangeMapItem item = new RangeMapItem();
                    if( prfx == null )
                    {
                        item.setRangeFrom(rangeFrom);
                        item.setRangeTo(rangeTo);
                    }
                    else
                    {
                        // The prefix goes in front of both bounds, e.g. prefix "7495" with
                        // "100-199" stores "7495100" and "7495199".
                        item.setRangeFrom(prfx+rangeFrom);
                        item.setRangeTo(prfx+rangeTo);
                    }
                    item.setDateFrom(dateFrom);
                    item.setDateTo(dateTo);
                    item.setTitle(title);
                    item.setComment(comment);
                    result.add(item);
                }
            }

            if( !update )
            {
                // Replace mode removes every item of the map before the new ones are inserted.
                // With update true, existing items are kept.
                PreparedStatement ps = con.prepareStatement("DELETE FROM "+itemTableName+" WHERE mapId=?");
                ps.setInt(1, costMapId);
                ps.executeUpdate();
                ps.close();
            }

            for( RangeMapItem item : result )
            {
                updateItemImpl(costMapId, item);
            }
            ServerUtils.changeLastModificationTime(con, "zone_map_"+moduleId);
        }
        catch(SQLException e)
        {
            throw new BGException(e);
        }
    }

    public String exportMap(int costMapId)
        throws BGException
    {
        // A null date disables date filtering, so every item is exported in rangeFrom order.
        List<RangeMapItem> list = listItems(costMapId, null);
        StringBuilder result = new StringBuilder(100);
        exportMap(list, result);
        return result.toString();
    }

    private void exportMap(final List<RangeMapItem> children, final StringBuilder sb)
    {
        // A null list leaves sb unchanged and produces empty output.
        if (children == null)
        {
            return;
        }

        for (RangeMapItem child : children)
        {
            // Each item becomes one line "from-to", title, dateFrom, dateTo, comment, separated by
            // tabs. The five fields match importMap's layout that includes a title.
            sb.append(child.getRangeFrom()).append('-');
            sb.append(child.getRangeTo());
            sb.append("\t");
            sb.append(Utils.maskNull(child.getTitle()));
            sb.append("\t");
            sb.append(TimeUtils.formatDate(child.getDateFrom()));
            sb.append("\t");
            sb.append(TimeUtils.formatDate(child.getDateTo()));
            sb.append("\t");
            sb.append(Utils.maskNull(child.getComment()));
            sb.append("\n");
        }
    }
}
