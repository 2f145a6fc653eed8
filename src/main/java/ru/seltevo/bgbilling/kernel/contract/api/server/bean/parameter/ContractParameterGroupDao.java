/*
 * Stores named parameter groups in contract_parameter_group_name and loads each one together with
 * its parameters. getFromRS asks the ContractParameterGroupAttrDao held in attrDao, built on the
 * same connection, for the parameters linked to the group id, so every loaded group costs one
 * extra query. Deleting a group is refused while any contract or contract pattern points at it
 * through pgid. Otherwise the name row is removed, then its link rows in contract_parameter_group.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ContractParameterGroupDao
    extends AbstractDirectoryIdDao<ContractParameterGroup>
{
    /**
     * Built on this DAO's connection, so attribute reads run on the same connection as the group
     * reads.
     */
    private ContractParameterGroupAttrDao attrDao;

    public ContractParameterGroupDao( Connection con )
    {
        super( con, "contract_parameter_group_name",0 );
        attrDao = new ContractParameterGroupAttrDao( con );
    }

    @Override
    protected ContractParameterGroup getFromRS(ResultSet rs)
            throws SQLException, BGException
    {
        // The id is read first because it is passed to attrDao.list. A row with id 0 would get
        // every parameter, since that method treats group 0 as all groups.
        int id = rs.getInt("id");

        return new ContractParameterGroup()
            .setId( id )
            .setTitle( rs.getString("title") )
            .setAttributeList( attrDao.list( id ) );
    }

    @Override
    protected void updateImpl( ContractParameterGroup contractParameterGroup )
            throws BGException, SQLException
    {
        // An id above zero updates the title of that row. Zero or less inserts a new row and
        // copies the generated key back into the object.
        boolean update = contractParameterGroup.getId() > 0;

        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?" + (update ? " WHERE id=?" : "");
        try (PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS )) {
            int index = 1;
            ps.setString( index++, contractParameterGroup.getTitle() );

            if( update ){
                ps.setInt( index++, contractParameterGroup.getId() );
            }

            ps.executeUpdate();

            if( !update ){
                contractParameterGroup.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    @Override
    protected int deleteImpl(int id)
            throws BGException, SQLException
    {
        // Both checks run before any delete, so a refused group keeps its name row and its links.
        checkContractUsed(id);
        checkContractPatternUsed(id);

        int result = super.deleteImpl( id );

        // Link rows are removed after the name row. Only this group's parameter list is cleared;
        // the parameters themselves stay.
        String query = "DELETE FROM contract_parameter_group WHERE gid=?";

        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }

        return result;
    }

    private void checkContractUsed(int id)
            throws SQLException, BGMessageException
    {
        boolean found = false;

        String query;

        query = "SELECT id FROM contract WHERE pgid=? LIMIT 1";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() ) {
                if( rs.next() ) {
                    found = true;
                }
            }
        }

        if( found ) {
            throw new BGMessageException( "Удаление невозможно, группа используется в договорах." );
        }
    }

    private void checkContractPatternUsed(int id)
            throws SQLException, BGMessageException
    {
        boolean found = false;

        String query;

        query = "SELECT id FROM contract_pattern WHERE pgid=? LIMIT 1";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() ) {
                if( rs.next() ) {
                    found = true;
                }
            }
        }

        if( found ) {
            throw new BGMessageException( "Удаление невозможно, группа используется в шаблонах договора." );
        }
    }

    @Override
    public ContractParameterGroup getDirectoryItem(String title)
            throws Exception
    {
        return super.get("title=?", new Object[]{title});
    }

    /**
     * Список групп параметров договоров
     */
    public List<ContractParameterGroup> directoryItems()
            throws Exception
    {
        return super.list(null, null);
    }
}
