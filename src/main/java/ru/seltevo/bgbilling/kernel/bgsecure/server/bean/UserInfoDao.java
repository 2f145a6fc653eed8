/*
 * Reads the user table as an id and title directory. Login serves as the title and name is an
 * extra field, and only those two columns can be changed here.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Справочник сведений о пользователях по таблице user: логин и имя.
 */
public class UserInfoDao
    extends AbstractDirectoryIdDao<UserInfo>
{
    public UserInfoDao( Connection con )
    {
        super( con, "user", 0 );
    }

    /**
     * Все пользователи по логину.
     */
    @Override
    public List<UserInfo> directoryItems()
        throws BGException
    {
        // Sorts by login, the same column that is exposed as the title.
        return list( null, "login" );
    }

    @Override
    protected UserInfo getFromRS( ResultSet rs )
        throws SQLException
    {
        // The login column becomes the title, so any code that shows directory titles shows
        // logins.
        return new UserInfo()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "login" ) )
            .setName( rs.getString( "name" ) );
    }

    /**
     * Изменяет логин и имя пользователя; новых пользователей создаёт UserManager.
     */
    @Override
    protected void updateImpl( UserInfo userInfo )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET login=?, name=? WHERE id=?" ) )
        {
            ps.setString( 1, userInfo.getTitle() );
            ps.setString( 2, userInfo.getName() );
            ps.setInt( 3, userInfo.getId() );
            // Writes only login and name. An id with no row changes nothing and raises no error,
            // because the returned row count is not checked.
            ps.executeUpdate();
        }
    }
}
