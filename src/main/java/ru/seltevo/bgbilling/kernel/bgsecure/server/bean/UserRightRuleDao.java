/*
 * Maps bgs_user_right_rule rows to UserRightRule. On read it turns the group_ids and user_ids
 * string columns into integer lists, and on write it turns them back into strings. Statement
 * handling comes from AbstractIdDao.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRule;
import ru.seltevo.common.Utils;

/**
 * Правила групп прав (таблица bgs_user_right_rule); группы пользователей и пользователи правила
 * хранятся кодами через запятую.
 */
public class UserRightRuleDao
    extends AbstractIdDao<UserRightRule>
{
    public UserRightRuleDao( Connection con )
    {
        super( con, "bgs_user_right_rule" );
    }

    /**
     * Правила группы прав по названию.
     */
    public List<UserRightRule> getUserRightRules( int rightGroupId )
        throws SQLException
    {
        // rightGroupId is bound to the only placeholder in the filter, so rules of other right
        // groups are never returned.
        return list( "right_group_id=?", "title", rightGroupId );
    }

    @Override
    protected UserRightRule getFromRS( ResultSet rs )
        throws SQLException
    {
        return new UserRightRule()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setRightGroupId( rs.getInt( "right_group_id" ) )
            .setGroupIds( Utils.toIntegerList( rs.getString( "group_ids" ) ) )
            .setUserIds( Utils.toIntegerList( rs.getString( "user_ids" ) ) );
    }

    @Override
    protected void updateImpl( UserRightRule rule )
        throws SQLException
    {
        // Setter indexes 1 to 4 follow this SET list. Index 5 is passed to executeUpdate as the
        // next free index.
        try( PreparedStatement ps = prepareStatement( rule, "right_group_id=?, title=?, group_ids=?, user_ids=?" ) )
        {
            ps.setInt( 1, rule.getRightGroupId() );
            ps.setString( 2, rule.getTitle() );
            ps.setString( 3, Utils.toString( rule.getGroupIds() ) );
            ps.setString( 4, Utils.toString( rule.getUserIds() ) );
            executeUpdate( rule, 5, ps );
        }
    }
}
