/*
 * Stores permission kits in permission_kit, keeping their lists (contract labels, domains,
 * actions, action groups, pids, contract objects) as delimited strings in single columns.
 * getFromRS expands those strings into lists, loading action groups through BGSActionGroupDao and
 * parsing actions written as mid_actionID. updateImpl joins them back into strings.
 * getPermissionKitItems builds summaries that hold counts of actions and groups, plus how many
 * rows in the role table refer to each kit.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Класс управления наборами доступов
 */
public class PermissionKitDao
    extends AbstractIdDao<PermissionKit>
{
    public PermissionKitDao( Connection con )
    {
        super( con, "permission_kit" );
    }

    /**
     * Метод возвращает перечень всех наборов прав
     */
    public List<PermissionKit> getList()
        throws SQLException
    {
        // No filter and no ordering, so every kit is returned in the base class's default order.
        return list( null, null );
    }

    public List<IdTitle> getKitItems()
        throws SQLException
    {
        final List<IdTitle> items = new ArrayList<>();
        // Reads only id and title, sorted by title, without the list parsing that getFromRS does.
        final String query = "SELECT id, title FROM " + tableName + " ORDER BY title";

        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( query ))
        {
            while ( rs.next() )
            {
                items.add( new IdTitle( rs.getInt( "id" ), rs.getString( "title" ) ));
            }
        }

        return items;
    }

    public List<PermissionKit> getByIds( List<Integer> ids )
        throws SQLException
    {
        final List<PermissionKit> result = new ArrayList<>();

        // A null or empty id list returns an empty result without sending a query.
        if ( ids == null || ids.isEmpty() )
        {
            return result;
        }

        // Rows come back in database order, not in the order of ids. Ids that are not in the table
        // are simply absent from the result.
        final String query = "SELECT * FROM " + tableName + " WHERE id IN (" + Utils.toString( ids ) + ")";
        try( Statement statement = con.createStatement();
             ResultSet rs = statement.executeQuery( query ) )
        {
            while ( rs.next() )
            {
                result.add( getFromRS( rs ) );
            }
        }

        return result;
    }

    public List<PermissionKitItem> getPermissionKitItems()
        throws SQLException
    {
        List<PermissionKitItem> items = new ArrayList<>();
        String queryKit = "SELECT id, title, description, bgs_action_ids, bgs_group_action_ids FROM " + tableName;
        String queryRole = "SELECT permission_kit_ids FROM role";

        // Both queries share one Statement. The first ResultSet is closed in its own try block
        // before the second query runs.
        try ( Statement statement = con.createStatement() )
        {
            try ( ResultSet rs1 = statement.executeQuery( queryKit ) )
            {
                while ( rs1.next() )
                {
                    items.add( new PermissionKitItem()
                        .setId( rs1.getInt( "id" ) )
                        .setTitle( rs1.getString( "title" ) )
                        .setActionCount( Utils.toList( rs1.getString( "bgs_action_ids" ) ).size() )
                        .setActionGroupCount( Utils.toList( rs1.getString( "bgs_group_action_ids" ) ).size() )
                        .setDescription( rs1.getString( "description" ) ) );
                }
            }

            try ( ResultSet rs2 = statement.executeQuery( queryRole ) )
            {
                while ( rs2.next() )
                {
                    // Each kit listed in this role gets its role count raised by one. For example,
                    // roles "1,2" and "2" give kit 2 a count of 2 and kit 1 a count of 1. Because
                    // contains is used, a kit id repeated within one role still counts once.
                    List<Integer> kitIds = Utils.toIntegerList( rs2.getString( 1 ) );
                    items.forEach( item -> item.setRoleCount( item.getRoleCount() + ( kitIds.contains( item.getId() ) ? 1 : 0 ) ) );
                }
            }
        }

        return items;
    }

    @Override
    protected PermissionKit getFromRS( ResultSet rs )
        throws SQLException
    {
        // A separate BGSActionGroupDao is built for each row, on the same connection.
        BGSActionGroupDao bgsActionGroupDao = new BGSActionGroupDao( con );
        PermissionKit permissionKit = new PermissionKit();
        permissionKit.setId( rs.getInt( "id" ) );
        permissionKit.setTitle( rs.getString( "title" ) );
        permissionKit.setContractLabels( Utils.toIntegerList( rs.getString( "contract_labels" ) ) );
        permissionKit.setDomenIds( Utils.toIntegerList( rs.getString( "domens" ) ) );
        permissionKit.setActions( getBGSActions( rs.getString( "bgs_action_ids" ) ) );
        permissionKit.setActionGroups( bgsActionGroupDao.getByIds( rs.getString( "bgs_group_action_ids" ) ) );
        permissionKit.setContractObjects( Utils.toList( rs.getString( "contract_objects" ) ) );
        permissionKit.setDescription( rs.getString( "description" ) );

        // К чисто числовым pid добавляется суффикс "C"
        final Pattern pattern = Pattern.compile( "^\\d+$" );
        List<String> pids = Utils.toList( rs.getString( "pids" ) );

        // "12" becomes "12C", while "12C" or "a5" stay as they are. The list is changed in place
        // through set before it is given to the kit.
        for ( int index = 0; index < pids.size(); index++ )
        {
            if ( pattern.matcher( pids.get( index ) ).matches() )
            {
                pids.set( index, pids.get( index ).concat( "C" ) );
            }
        }
        permissionKit.setPids( pids );

        return permissionKit;
    }

    private List<BGSAction> getBGSActions( String actions )
    {
        List<BGSAction> actionList = new ArrayList<>();
        // A blank column value yields an empty action list.
        if ( Utils.isBlankString( actions ) )
        {
            return actionList;
        }

        // Each comma-separated entry is split at "_", so "5_edit" gives mid "5" and actionID
        // "edit". Any commas left in the second part are removed.
        for ( String action : Utils.toList( actions, "," ) )
        {
            String[] mas = action.split( "_" );
            final BGSAction bgsAction = new BGSAction();
            bgsAction.mid = mas[0];
            bgsAction.actionID = mas[1].replaceAll( ",", "" );
            actionList.add( bgsAction );
        }

        return actionList;
    }

    @Override
    protected void updateImpl( PermissionKit permissionKit )
        throws SQLException
    {
        final String querySet =
            "title=?, contract_labels=?, domens=?, bgs_action_ids=?, bgs_group_action_ids=?, pids=?, contract_objects=?, description=?";
        // Eight placeholders are bound in the order of querySet, so executeUpdate receives index
        // 9.
        try( PreparedStatement ps = prepareStatement( permissionKit, querySet ) )
        {
            int index = 1;
            ps.setString( index++, permissionKit.getTitle() );
            ps.setString( index++, Utils.toString( permissionKit.getContractLabels(), ",") );
            ps.setString( index++, Utils.toString( permissionKit.getDomenIds(), "," ) );
            ps.setString( index++, bgsActionsToString( permissionKit.getActions() ) );

            // Null groups are stored as an empty string. Otherwise only the group ids are joined
            // with commas.
            final String actionGroups = ( permissionKit.getActionGroups() == null ) ? "" :
                Utils.toString( Utils.toIdList( permissionKit.getActionGroups() ), ",");
            ps.setString( index++, actionGroups );

            ps.setString( index++, Utils.toString( permissionKit.getPids() ) );
            ps.setString( index++, Utils.toString( permissionKit.getContractObjects() ) );
            ps.setString( index++, Utils.maskBlank( permissionKit.getDescription(), "" ) );

            executeUpdate( permissionKit, index, ps );
        }
    }

    /**
     * Reverses getBGSActions by writing each action as mid_actionID and separating entries with
     * commas, with no trailing comma. Two actions give "5_edit,7_view", and an empty list gives
     * "".
     */
    private String bgsActionsToString( List<BGSAction> actionList )
    {
        if ( Utils.isEmptyCollection( actionList ) )
        {
            return "";
        }

        StringBuilder actions = new StringBuilder();
        for ( int i = 0; i < actionList.size(); i++ )
        {
            BGSAction action = actionList.get( i );
            actions.append( action.mid ).append( "_" ).append( action.actionID );
            if ( i != actionList.size() - 1 )
            {
                actions.append( "," );
            }
        }

        return actions.toString();
    }
}
