/*
 * Reads and writes action-expression rows in bgs_user_action_expression on top of the id-based DAO
 * base class, which runs the actual list and update statements. The list methods pass only a
 * filter and the "title" ordering to the base list. getFromRS turns each returned row into an
 * ActionExpressionData. updateImpl binds column values in the order of its SET clause before
 * handing the statement back to the base class.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.common.Utils;

public class ActionExpressionDataDao
    extends AbstractIdDao<ActionExpressionData>
{
    public ActionExpressionDataDao( Connection con )
    {
        super( con, "bgs_user_action_expression" );
    }

    public List<ActionExpressionData> list()
        throws SQLException
    {
        // With no filter, every row is returned, sorted by title.
        return list( null, "title" );
    }

    public List<ActionExpressionData> list( String componentId, List<Integer> actionsIds )
        throws SQLException
    {
        // The component id is bound as a parameter. A non-null, non-empty actionsIds list is
        // joined by Utils.toString into an IN list on service_id, so [3, 7] narrows the rows to
        // those two services. A null or empty list adds no service_id condition.
        return list( "component_id=?" +
                         ( ( actionsIds != null && !actionsIds.isEmpty() ) ?
                             " AND service_id IN ( " + Utils.toString( actionsIds ) + " )" : "" ), "title",
                     componentId );
    }

    @Override
    protected ActionExpressionData getFromRS( ResultSet rs )
        throws SQLException
    {
        return new ActionExpressionData()
            .setId( rs.getInt( "id" ) )
            .setComponentId( rs.getString( "component_id" ) )
            .setTitle( rs.getString( "title" ) )
            .setServiceId( rs.getInt( "service_id" ) )
            .setServiceName( rs.getString( "service_name" ) )
            .setServiceOperation( rs.getString( "service_operation" ) )
            .setServiceExpression( rs.getString( "service_expression" ) );
    }

    @Override
    protected void updateImpl( ActionExpressionData expressionData )
        throws SQLException
    {
        // Placeholder order here must match the setters below. After six values, index is 7, and
        // that next free index is what executeUpdate receives, so a new column must be added in
        // the same position in both places.
        final String querySet =
            "component_id=?, title=?, service_id=?, service_name=?, service_operation=?, service_expression=?";
        try (PreparedStatement ps = prepareStatement( expressionData, querySet ))
        {
            int index = 1;
            ps.setString( index++, expressionData.getComponentId() );
            ps.setString( index++, expressionData.getTitle() );
            ps.setInt( index++, expressionData.getServiceId() );
            ps.setString( index++, expressionData.getServiceName() );
            ps.setString( index++, expressionData.getServiceOperation() );
            ps.setString( index++, expressionData.getServiceExpression() );

            executeUpdate( expressionData, index, ps );
        }
    }
}
