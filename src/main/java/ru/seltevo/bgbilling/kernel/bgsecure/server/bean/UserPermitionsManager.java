/*
 * Works out which actions a user may run by reading every row of bgs_action and filtering them
 * against the user's permission set from PermissionOfRoles. Admins skip the filter.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;

/**
 * Разрешённые пользователю действия: администратору - все действия таблицы bgs_action, другому
 * пользователю - действия наборов прав его роли.
 */
public class UserPermitionsManager
{
    private final Connection con;

    public UserPermitionsManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Разрешённые пользователю действия в порядке компонентов и кодов действий.
     */
    public List<BGSAction> getUserActions( int userId )
        throws SQLException
    {
        // A null set means no restriction: an admin gets every row without any lookup.
        Set<String> allowed = PermissionOfRoles.isAdmin( userId ) ? null : PermissionOfRoles.getActionsByUserId( userId );

        List<BGSAction> result = new ArrayList<>();
        // Every action row is read for every user and filtered in memory, so the result keeps the
        // ORDER BY order.
        try( PreparedStatement ps = con.prepareStatement( "SELECT mid, id, title FROM bgs_action ORDER BY mid, id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                BGSAction action = new BGSAction();
                action.mid = rs.getString( "mid" );
                action.actionID = rs.getString( "id" );
                action.title = rs.getString( "title" );
                // Permission keys join the component and the action id with an underscore: mid 2
                // and id 10 are checked as 2_10.
                if( allowed == null || allowed.contains( action.mid + "_" + action.actionID ) )
                {
                    result.add( action );
                }
            }
        }
        return result;
    }
}
