/*
 * Manages roles in the role table, where each role refers to permission kits and child roles
 * through id lists kept as strings. getFromRS loads a full Role: it fetches kits through
 * PermissionKitDao and children through loadChildren, which calls getFromRS again for each child.
 * roleItemList returns lighter RoleItem objects with menu titles from bgs_menu and can link them
 * to their children within the same list. updateImpl writes the kit and child ids back as strings.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.Utils;

public class RoleDao
    extends AbstractIdDao<Role>
{
    /**
     * Created once in the constructor on the same connection. getFromRS uses it to load each
     * role's kits.
     */
    private PermissionKitDao permissionKitDao;
    public RoleDao( Connection con )
    {
        super( con, "role" );
        permissionKitDao = new PermissionKitDao( con );
    }

    /**
     * Метод возвращает список всех ролей
     */
    @Override
    public List<Role> list( String filter, String orderBy, Object... params )
        throws SQLException
    {
        // Calls the base list with no filter and no ordering, so every role is returned.
        return super.list( null, null );
    }

    public List<RoleItem> roleItemList( boolean initChilds )
        throws SQLException
    {
        List<RoleItem> result = new ArrayList<>();
        // The LEFT JOIN keeps roles that have no menu; for those roles the menu title is null.
        String query = "SELECT r.id, r.title, m.title, childs FROM " +
            tableName + " AS r" +
            " LEFT JOIN bgs_menu AS m ON m.id=r.menu_id";

        try( Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( query ) )
        {
            Map<Integer, List<Integer>> roleChildIds = new HashMap<>();
            while ( rs.next() )
            {
                int roleId = rs.getInt( "r.id" );
                RoleItem roleItem = new RoleItem( roleId, rs.getString( "r.title" ) );
                roleItem.setMenuTitle( rs.getString( "m.title" ) );
                result.add( roleItem );

                // Child id lists are parsed only when children were requested.
                if ( initChilds )
                {
                    roleChildIds.put( roleId, Utils.toIntegerList( rs.getString( "childs" ) ) );
                }
            }

            if ( initChilds )
            {
                // Children are linked by reusing RoleItem objects from this same list, so a child
                // appears both as a top-level item and under its parent. Ids with no matching role
                // are skipped. For example, role 1 with childs "2,3" where only role 2 exists gets
                // item 2 as its only child.
                for ( RoleItem roleItem : result )
                {
                    List<Integer> childIds = roleChildIds.get( roleItem.getId() );
                    if ( !childIds.isEmpty() )
                    {
                        result.stream()
                            .filter( child -> childIds.contains( child.getId() ) )
                            .forEach( child -> roleItem.getChildren().add( child ) );
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected Role getFromRS( ResultSet rs )
        throws SQLException
    {
        return new Role()
            .setId( rs.getInt("id") )
            .setTitle( rs.getString( "title" ) )
            .setMenuId( rs.getInt( "menu_id" ) )
            .setPermissionKits( permissionKitDao.getByIds( Utils.toIntegerList( rs.getString( "permission_kit_ids" ) ) ) )
            .setChildren( loadChildren( Utils.toIntegerList( rs.getString( "childs" ) ) ) );
    }

    private List<Role> loadChildren( List<Integer> childIds )
        throws SQLException
    {
        List<Role> childs = new ArrayList<>();

        // A null or empty id list returns an empty list without a query.
        if ( childIds == null || childIds.isEmpty() )
        {
            return childs;
        }

        String query = "SELECT * FROM " + tableName + " WHERE id IN (" + Utils.toString( childIds ) + ")";

        try( Statement statement = con.createStatement();
            ResultSet rs = statement.executeQuery( query ) )
        {
            while ( rs.next() )
            {
                childs.add( getFromRS( rs ) );
            }
        }

        return childs;
    }

    @Override
    protected void updateImpl( Role role )
        throws SQLException
    {
        final String querySet = "title=?, menu_id=?, childs=?, permission_kit_ids=?";
        try( PreparedStatement ps = prepareStatement( role, querySet ) )
        {
            int index = 1;
            ps.setString( index++, role.getTitle() );
            ps.setInt( index++, role.getMenuId() );
            // Only the children's ids are saved here; their own fields are not written.
            ps.setString( index++, Utils.toString( Utils.toIdList( role.getChildren() ) ) );

            // A role with no kits stores an empty string.
            String permissionKitIds = "";
            if ( Utils.notEmptyCollection( role.getPermissionKits() ) )
            {
                permissionKitIds =  Utils.toString( Utils.toIdList( role.getPermissionKits() ), "," );
            }
            ps.setString( index++, permissionKitIds );

            // Four values are bound, so executeUpdate receives the next free index, 5.
            executeUpdate( role, index, ps );
        }
    }
}
