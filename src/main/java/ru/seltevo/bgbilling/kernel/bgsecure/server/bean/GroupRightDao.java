/*
 * Maps rows of bgs_group_right to GroupRight objects and writes them back. The base directory DAO
 * supplies the listing, statement preparation and execution.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Справочник групп прав (таблица bgs_group_right): модуль группы и её родитель в дереве.
 */
public class GroupRightDao
    extends AbstractDirectoryIdDao<GroupRight>
{
    public GroupRightDao( Connection con )
    {
        super( con, "bgs_group_right", 0 );
    }

    /**
     * Все группы по названию.
     */
    @Override
    public List<GroupRight> directoryItems()
        throws BGException
    {
        // Passes no filter and sorts by title, so the list is flat. The tree shape exists only in
        // each item's parentId.
        return list( null, "title" );
    }

    @Override
    protected GroupRight getFromRS( ResultSet rs )
        throws SQLException
    {
        // parent_id and module_id are read with getInt, so a SQL NULL comes back as 0.
        return new GroupRight()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setParentId( rs.getInt( "parent_id" ) )
            .setModuleId( rs.getInt( "module_id" ) );
    }

    @Override
    protected void updateImpl( GroupRight groupRight )
        throws SQLException
    {
        // Setter indexes 1 to 3 follow the column order of this SET list. Index 4, passed to
        // executeUpdate, is the next free slot after them.
        try( PreparedStatement ps = prepareStatement( groupRight, "title=?, parent_id=?, module_id=?" ) )
        {
            ps.setString( 1, groupRight.getTitle() );
            ps.setInt( 2, groupRight.getParentId() );
            ps.setInt( 3, groupRight.getModuleId() );
            executeUpdate( groupRight, 4, ps );
        }
    }
}
