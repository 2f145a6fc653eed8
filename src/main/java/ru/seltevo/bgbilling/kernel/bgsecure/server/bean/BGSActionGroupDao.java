/*
 * Loads id and title pairs from bgs_action_group for a comma-separated string of ids, using one
 * query per call, sorted by id.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Группы действий (таблица bgs_action_group), которые наборы прав перечисляют в
 * bgs_group_action_ids.
 */
public class BGSActionGroupDao
    extends AbstractDaoConstant
{
    public BGSActionGroupDao( Connection con )
    {
        super( con, "bgs_action_group", 0 );
    }

    /**
     * Группы с кодами из строки ids через запятую, в порядке кодов; пустая строка - пустой список.
     */
    public List<IdTitle> getByIds( String ids )
        throws SQLException
    {
        List<IdTitle> result = new ArrayList<>();
        List<Integer> idList = Utils.toIntegerList( ids );
        // Returns before querying when there are no ids, because an empty IN () list is not valid
        // SQL.
        if( idList.isEmpty() )
        {
            return result;
        }

        // The ids are written into the IN list as text, not bound as parameters. Ids that have no
        // row are left out, so the result can be shorter than the input.
        String query = "SELECT id, title FROM " + tableName + " WHERE id IN (" + Utils.toString( idList ) + ") ORDER BY id";
        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( new IdTitle( rs.getInt( "id" ), rs.getString( "title" ) ) );
            }
        }
        return result;
    }
}
