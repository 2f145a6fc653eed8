/*
 * Maintains the values offered by multi-list contract parameters in
 * contract_parameter_type_multilist_values, each linked to its parameter by pid and carrying an
 * inUse flag. A positive parameterTypeId from the constructor limits lookups and listings to that
 * parameter's values, while zero or less covers all of them. Saving inserts or updates by id.
 * Deletion is refused while contract_parameter_type_multilist_item still references the value, and
 * listings are ordered by title.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ContractParameterMultiListItemDao
    extends AbstractDirectoryIdDao<ContractParameterMultiListItem>
{
    /**
     * Only values above zero restrict queries to one parameter.
     */
    private int parameterTypeId;

    public ContractParameterMultiListItemDao( Connection con, int parameterTypeId )
    {
        super( con, "contract_parameter_type_multilist_values", 0 );
        this.parameterTypeId = parameterTypeId;
    }

    @Override
    protected ContractParameterMultiListItem getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        final ContractParameterMultiListItem result = new ContractParameterMultiListItem();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setParameterId( rs.getInt( "pid" ) );
        // Read as stored; deleteImpl ignores it and checks actual use instead.
        result.setInUse( rs.getBoolean("inUse") );
        return result;
    }

    @Override
    protected void updateImpl( ContractParameterMultiListItem contractParameterMultiListItem )
        throws BGException, SQLException
    {
        // Ids above zero update title, pid and inUse in place. Other ids insert a row and receive
        // the generated key.
        boolean update = contractParameterMultiListItem.getId() > 0;

        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?, pid=?, inUse=?" + (update ? " WHERE id=?" : "");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ))
        {
            int index = 1;

            ps.setString( index++, contractParameterMultiListItem.getTitle() );
            ps.setInt( index++, contractParameterMultiListItem.getParameterId() );
            ps.setBoolean( index++, contractParameterMultiListItem.isInUse() );

            if( update ){
                ps.setInt( index++, contractParameterMultiListItem.getId() );
            }

            ps.executeUpdate();

            if( !update ){
                contractParameterMultiListItem.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    @Override
    protected int deleteImpl(int id)
            throws BGException, SQLException
    {
        // Stays false unless the lookup finds a row, so an unused value falls through to the
        // delete.
        boolean isUsed = false;
        // Deletion is refused while any contract's multi-list selection holds this value.
        String query = "SELECT cid FROM contract_parameter_type_multilist_item WHERE val=? LIMIT 1";
        try (PreparedStatement ps = con.prepareStatement( query )){
            ps.setInt( 1, id );
            try (ResultSet rs = ps.executeQuery()){
                isUsed = rs.next();
            }
        }
        if (isUsed)
        {
            // The refusal carries a message and a key and comes before super.deleteImpl, so the
            // value row is untouched.
            throw new BGException(
               "Нельзя удалить данное значение, т.к. оно используется.",
                "list.value.deleteError.isUsed");
        }
        return super.deleteImpl( id );
    }

    @Override
    public ContractParameterMultiListItem getDirectoryItem( String title )
        throws Exception
    {
        // With a parameter set, a title matches only within that parameter. Otherwise a value with
        // that title under any parameter can be returned.
        if( parameterTypeId > 0 ){
            return super.get( "title=? AND pid=?", new Object[]{title, parameterTypeId} );
        }
        return super.get( "title=?", new Object[]{title} );
    }

    /**
     * Список значений; если в конструкторе указан идентификатор параметра типа мультисписок, то только его значения
     */
    public List<ContractParameterMultiListItem> directoryItems()
        throws Exception
    {
        if( parameterTypeId > 0 ){
            // Both branches sort by title, unlike the list-value DAO, which passes no sort column.
            return super.list( "pid=?", "title", parameterTypeId );
        }
        else{
            return super.list( null, "title" );
        }
    }
}
