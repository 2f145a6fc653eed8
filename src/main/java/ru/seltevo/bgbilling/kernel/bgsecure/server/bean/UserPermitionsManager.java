package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;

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
        Set<String> allowed = null;
        if( !PermissionOfRoles.isAdmin( userId ) )
        {
            allowed = new HashSet<>();
            Optional<Role> role = PermissionOfRoles.getRoleByUserId( userId );
            for( PermissionKit kit : role.map( Role::getPermissionKits ).orElse( List.of() ) )
            {
                for( BGSAction action : kit.getActions() )
                {
                    allowed.add( action.mid + "_" + action.actionID );
                }
            }
        }

        List<BGSAction> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT mid, id, title FROM bgs_action ORDER BY mid, id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                BGSAction action = new BGSAction();
                action.mid = rs.getString( "mid" );
                action.actionID = rs.getString( "id" );
                action.title = rs.getString( "title" );
                if( allowed == null || allowed.contains( action.mid + "_" + action.actionID ) )
                {
                    result.add( action );
                }
            }
        }
        return result;
    }
}
