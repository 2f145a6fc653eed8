/*
 * Maintains the values of list-type contract parameters in contract_parameter_type_7_values, where
 * each value belongs to one parameter through pid and carries an inUse flag. When the
 * parameterTypeId given to the constructor is above zero, it narrows title lookups and listings to
 * that parameter's values; zero or less means all values of all parameters. Saving inserts or
 * updates by id. Deleting checks contract_parameter_type_7 first, so a value still held by a
 * contract is kept.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ContractParameterListItemDao
    extends AbstractDirectoryIdDao<ContractParameterListItem>
{
    /**
     * Fixed at construction; only positive values act as a filter.
     */
    private int parameterTypeId;

    public ContractParameterListItemDao( Connection con, int parameterTypeId )
    {
        super( con, "contract_parameter_type_7_values", 0 );
        this.parameterTypeId = parameterTypeId;
    }

    @Override
    protected ContractParameterListItem getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        final ContractParameterListItem result = new ContractParameterListItem();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setParameterId( rs.getInt( "pid" ) );
        // inUse is read from the row as a boolean flag. deleteImpl does not consult it and checks
        // actual use instead.
        result.setInUse( rs.getBoolean("inUse") );
        return result;
    }

    @Override
    protected void updateImpl( ContractParameterListItem contractParameterListItem )
        throws BGException, SQLException
    {
        // An id above zero updates the title, pid and inUse of that row. Otherwise a row is
        // inserted and its generated key is copied back into the item.
        boolean update = contractParameterListItem.getId() > 0;

        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?, pid=?, inUse=?" + (update ? " WHERE id=?" : "");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ))
        {
            int index = 1;

            ps.setString( index++, contractParameterListItem.getTitle() );
            ps.setInt( index++, contractParameterListItem.getParameterId() );
            ps.setBoolean( index++, contractParameterListItem.isInUse() );

            if( update ){
                ps.setInt( index++, contractParameterListItem.getId() );
            }

            ps.executeUpdate();

            if( !update ){
                contractParameterListItem.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    @Override
    protected int deleteImpl(int id)
            throws BGException, SQLException
    {
        // Refuses deletion while any contract still has this value.
        String query = "SELECT cid FROM contract_parameter_type_7 WHERE val=? LIMIT 1";
        try (PreparedStatement ps = con.prepareStatement( query )){
            boolean isUsed = false;
            ps.setInt( 1, id );
            try (ResultSet rs = ps.executeQuery()){
                // One matching row is enough to count as used.
                isUsed = rs.next();
            }
            if (isUsed)
            {
                // Thrown with a message and a key before super.deleteImpl runs, so nothing is
                // deleted.
                throw new BGException(
                   "Нельзя удалить данное значение, т.к. оно используется.",
                    "list.value.deleteError.isUsed");
            }
        }
        return super.deleteImpl( id );
    }

    @Override
    public ContractParameterListItem getDirectoryItem( String title )
        throws Exception
    {
        // With a parameter set, a value with the same title under another parameter is not
        // matched. Without one, a match from any parameter may be returned.
        if( parameterTypeId > 0 ){
            return super.get( "title=? AND pid=?", new Object[]{title, parameterTypeId} );
        }
        return super.get( "title=?", new Object[]{title} );
    }

    /**
     * Список значений; если в конструкторе указан идентификатор параметра типа список, то только его значения
     */
    public List<ContractParameterListItem> directoryItems()
        throws Exception
    {
        if( parameterTypeId > 0 ){
            return super.list( "pid=?", null, parameterTypeId );
        }
        else{
            return super.list( null, null );
        }
    }
}
