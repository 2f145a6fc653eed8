/*
 * Stores role menus in bgs_menu. Listing and updating work only on id and title, while the menu
 * XML in the data column has its own read and write methods. Role counts come from the role table
 * through setRoleCount, which must be called after a list is loaded.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;

/**
 * Меню клиента для ролей (таблица bgs_menu): название и данные меню (XML, как data/menu.xml).
 * Роль ссылается на своё меню в role.menu_id.
 */
public class UserMenuDao
    extends AbstractIdDao<MenuItem>
{
    public UserMenuDao( Connection con )
    {
        super( con, "bgs_menu" );
    }

    /**
     * Все меню по названию.
     */
    public List<MenuItem> list()
        throws SQLException
    {
        // The items returned here hold neither the XML data nor a role count.
        return list( null, "title" );
    }

    /**
     * Записывает в пункты списка число ролей с этим меню.
     */
    public void setRoleCount( List<MenuItem> list )
        throws SQLException
    {
        // One grouped query covers every menu. A menu that no role uses is missing from the map
        // and gets 0: for roles with menu_id 3, 3 and 5, menu 3 gets 2, menu 5 gets 1 and menu 7
        // gets 0.
        Map<Integer, Integer> counts = new HashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT menu_id, COUNT(*) FROM role GROUP BY menu_id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // getInt reads a NULL menu_id as 0, so those roles are counted under key 0.
                counts.put( rs.getInt( 1 ), rs.getInt( 2 ) );
            }
        }
        for( MenuItem item : list )
        {
            item.setRoleCount( counts.getOrDefault( item.getId(), 0 ) );
        }
    }

    /**
     * Данные меню или null, если меню нет.
     */
    public String getData( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT data FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? rs.getString( 1 ) : null;
            }
        }
    }

    public void updateData( int id, String data )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET data=? WHERE id=?" ) )
        {
            ps.setString( 1, data );
            ps.setInt( 2, id );
            // If no row has this id, nothing is updated and no error is raised.
            ps.executeUpdate();
        }
    }

    @Override
    protected MenuItem getFromRS( ResultSet rs )
        throws SQLException
    {
        // Only id and title are mapped, so listed items never carry the XML.
        return new MenuItem()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) );
    }

    @Override
    protected void updateImpl( MenuItem menuItem )
        throws SQLException
    {
        // Only the title is written, so saving an item keeps its stored data.
        try( PreparedStatement ps = prepareStatement( menuItem, "title=?" ) )
        {
            ps.setString( 1, menuItem.getTitle() );
            executeUpdate( menuItem, 2, ps );
        }
    }
}
