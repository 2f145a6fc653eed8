/*
 * Loads and saves billing users through the inherited directory DAO bound to table user, and keeps
 * their memberships in user_group. Reading a user attaches its group codes, saving can replace
 * them, and deleting removes them first. getFromRS and updateImpl are the hooks the base class
 * calls to map a row and to write the user columns. Searching builds a filtered, paged query from
 * string attributes and fills the SearchResult with the rows and the total count.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Пользователи биллинга (таблица user) и их группы (таблица user_group). Пароль хранится как его
 * MD5 и не читается.
 */
public class UserManager
    extends AbstractDirectoryIdDao<User>
{
    /**
     * Membership table with columns uid (user code) and gid (group code).
     */
    private static final String TABLE_USER_GROUP = "user_group";

    /**
     * Поля поиска пользователей и их колонки.
     */
    private static final Map<String, String> SEARCH_FIELDS = Map.of( "login", "login", "name", "name", "description", "description", "email", "email" );

    public UserManager( Connection con )
    {
        super( con, "user", 0 );
    }

    /**
     * Пользователь с его группами или null.
     */
    @Override
    public User get( int id )
        throws BGException
    {
        // When the base lookup finds no user, null is returned and no group query runs.
        User user = super.get( id );
        if( user != null )
        {
            try( PreparedStatement ps = con.prepareStatement( "SELECT gid FROM " + TABLE_USER_GROUP + " WHERE uid=? ORDER BY gid" ) )
            {
                ps.setInt( 1, id );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        // Group codes are appended to the list the User already holds, in
                        // ascending gid order.
                        user.getGroups().add( rs.getInt( 1 ) );
                    }
                }
            }
            catch( SQLException e )
            {
                throw new BGException( e );
            }
        }
        return user;
    }

    /**
     * Все пользователи по логину.
     */
    public List<User> list()
        throws BGException
    {
        return list( null, "login" );
    }

    /**
     * Пользователи по атрибутам поиска searchResult: "field" и "value" - поле и часть его значения,
     * "status" (меньше 0 - любой), "groupId" и "roleId" (0 - любые); страница - его страница.
     */
    public void findSearchResult( SearchResult<User> searchResult )
        throws BGException
    {
        Map<String, String> attributes = searchResult.getAttributes();
        // Only keys of SEARCH_FIELDS become column names, so an unknown field drops the text
        // filter; maskNull is needed because a Map.of map throws NullPointerException on a null
        // lookup.
        String column = SEARCH_FIELDS.get( Utils.maskNull( attributes.get( "field" ) ) );
        String value = attributes.get( "value" );
        // A missing or unparsable status becomes -1, meaning any status, while 0 is a real filter;
        // groupId and roleId default to 0, meaning no filter.
        int status = Utils.parseInt( attributes.get( "status" ), -1 );
        int groupId = Utils.parseInt( attributes.get( "groupId" ), 0 );
        int roleId = Utils.parseInt( attributes.get( "roleId" ), 0 );

        List<Object> params = new ArrayList<>();
        // 1=1 lets every following condition start with AND, and a search with no filters still
        // forms valid SQL; params receives bind values in the same order as the placeholders.
        StringBuilder where = new StringBuilder( " WHERE 1=1" );
        if( column != null && Utils.notBlankString( value ) )
        {
            where.append( " AND " ).append( column ).append( " LIKE ?" );
            // The trimmed value is matched anywhere: field login with value " adm " gives login
            // LIKE '%adm%'.
            params.add( "%" + value.trim() + "%" );
        }
        if( status >= 0 )
        {
            where.append( " AND status=?" );
            params.add( status );
        }
        if( groupId > 0 )
        {
            where.append( " AND id IN (SELECT uid FROM " + TABLE_USER_GROUP + " WHERE gid=?)" );
            params.add( groupId );
        }
        if( roleId > 0 )
        {
            where.append( " AND role_id=?" );
            params.add( roleId );
        }

        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + where + " ORDER BY login" + Page.toSqlLimit( searchResult.getPage() );
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            psSetParams( ps, params.toArray() );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    searchResult.getList().add( getFromRS( rs ) );
                }
            }
            // FOUND_ROWS reports the count the SQL_CALC_FOUND_ROWS select had before its page
            // limit, so it is read after that query, on the same connection.
            Page.setRecordCount( searchResult.getPage(), ServerUtils.foundRows( con ) );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Занят ли логин другим пользователем, не userId.
     */
    public boolean checkLogin( String login, int userId )
        throws BGException
    {
        // True when a user with a different code owns this login; the user's own row is excluded,
        // so saving a user with its unchanged login passes.
        return get( "login=? AND id<>?", login, userId ) != null;
    }

    /**
     * Записывает пользователя (код меньше 1 - новый, его код записывается в user) и, если groups не
     * null, его группы; пароль меняется, только если он задан.
     */
    public void update( User user, List<Integer> groups )
        throws BGException
    {
        // The user is saved first, so that a new user already has its assigned code before group
        // rows reference it.
        update( user );
        // null leaves memberships untouched, whereas an empty list removes all of them.
        if( groups == null )
        {
            return;
        }
        try
        {
            deleteGroups( user.getId() );
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + TABLE_USER_GROUP + " (uid, gid) VALUES (?, ?)" ) )
            {
                for( int groupId : groups )
                {
                    ps.setInt( 1, user.getId() );
                    ps.setInt( 2, groupId );
                    ps.executeUpdate();
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удаляет пользователя и его членство в группах.
     */
    @Override
    protected int deleteImpl( int id )
        throws BGException, SQLException
    {
        // Membership rows go first, before the user row they refer to.
        deleteGroups( id );
        return super.deleteImpl( id );
    }

    private void deleteGroups( int userId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TABLE_USER_GROUP + " WHERE uid=?" ) )
        {
            ps.setInt( 1, userId );
            ps.executeUpdate();
        }
    }

    /**
     * The pswd column is not read, so loaded users carry no password.
     */
    @Override
    protected User getFromRS( ResultSet rs )
        throws SQLException
    {
        return new User()
            .setId( rs.getInt( "id" ) )
            .setLogin( rs.getString( "login" ) )
            .setName( rs.getString( "name" ) )
            .setDescription( rs.getString( "description" ) )
            .setEmail( rs.getString( "email" ) )
            .setStatus( rs.getInt( "status" ) )
            .setRoleId( rs.getInt( "role_id" ) )
            .setContractCid( rs.getInt( "contract_cid" ) )
            .setContractPid( rs.getInt( "contract_pid" ) );
    }

    @Override
    protected void updateImpl( User user )
        throws SQLException
    {
        // A blank or null password leaves the stored one as it is, because pswd is then left out
        // of SET.
        boolean pswd = Utils.notBlankString( user.getPswd() );
        String querySet = "login=?, name=?, description=?, email=?, status=?, role_id=?, contract_cid=?, contract_pid=?" + ( pswd ? ", pswd=?" : "" );
        try( PreparedStatement ps = prepareStatement( user, querySet ) )
        {
            int index = 1;
            ps.setString( index++, user.getLogin() );
            ps.setString( index++, user.getName() );
            ps.setString( index++, user.getDescription() );
            ps.setString( index++, Utils.maskNull( user.getEmail() ) );
            ps.setInt( index++, user.getStatus() );
            ps.setInt( index++, user.getRoleId() );
            ps.setInt( index++, user.getContractCid() );
            ps.setInt( index++, user.getContractPid() );
            if( pswd )
            {
                ps.setString( index++, Utils.getDigest( user.getPswd(), "UTF-8" ) );
            }
            // index now points past the last bound value, 9 without a password and 10 with one,
            // and is passed to the inherited executeUpdate.
            executeUpdate( user, index, ps );
        }
    }
}
