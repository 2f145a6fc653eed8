/*
 * Reads and writes contract parameter definitions stored in contract_parameters_pref, turning each
 * row into a ContractParameterGroupAttr and back. The table keeps a numeric parameter kind in pt
 * and four boolean options packed into flags. getFromRS and updateImpl translate both in opposite
 * directions, through toEntityType and toParameterType and the same bit masks. Links between
 * parameters and parameter groups live in contract_parameter_group, which list(int), checkUsed and
 * updateLink query or rewrite. Deletion goes through deleteImpl, which refuses while a group still
 * links the parameter.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ContractParameterGroupAttrDao
    extends AbstractDirectoryIdDao<ContractParameterGroupAttr>
{
    public ContractParameterGroupAttrDao( Connection con )
    {
        super( con, "contract_parameters_pref", 0 );
    }

    /**
     * Maps the stored pt code to an EntitySpecAttrType code, for example pt 7 to the LIST code and
     * pt 11 to the MULTILIST code. Any pt outside 1 to 11 yields 0, and list(int) drops such rows.
     */
    private static int toEntityType(int pt) {
        switch(pt) {
            case 1:
                return EntitySpecAttrType.TEXT.getCode();
            case 2:
                return EntitySpecAttrType.ADDRESS.getCode();
            case 3:
                return EntitySpecAttrType.EMAIL.getCode();
            case 4:
                return EntitySpecAttrType.SERVICING_PERSON.getCode();
            case 5:
                return EntitySpecAttrType.BOOLEAN.getCode();
            case 6:
                return EntitySpecAttrType.DATE.getCode();
            case 7:
                return EntitySpecAttrType.LIST.getCode();
            case 8:
                return EntitySpecAttrType.CONTRACT.getCode();
            case 9:
                return EntitySpecAttrType.PHONE.getCode();
            case 10:
                return EntitySpecAttrType.SEPARATOR.getCode();
            case 11:
                return EntitySpecAttrType.MULTILIST.getCode();
        }
        return 0;
    }

    /**
     * Inverse of toEntityType. Any unlisted type maps to 0. An id with no matching
     * EntitySpecAttrType makes get() on the empty Optional throw.
     */
    private static int toParameterType(int entitySpecAttrTypeId) {
        EntitySpecAttrType type = EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttrTypeId).get();

        switch(type) {
            case TEXT: return 1;
            case ADDRESS: return 2;
            case DATE: return 6;
            case LIST: return 7;
            case EMAIL: return 3;
            case SERVICING_PERSON: return 4;
            case CONTRACT: return 8;
            case BOOLEAN: return 5;
            case PHONE: return 9;
            case SEPARATOR: return 10;
            case MULTILIST: return 11;
        }
        return 0;
    }

    @Override
    protected ContractParameterGroupAttr getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        final ContractParameterGroupAttr result = new ContractParameterGroupAttr();
        result.setId( rs.getInt("id") );
        result.setTitle( rs.getString("title") );
        // The attribute holds the entity attribute code, not the raw pt, so callers and updateImpl
        // work with EntitySpecAttrType codes.
        result.setType( toEntityType(rs.getInt("pt")) );
        result.setOrder( rs.getInt("sort") );
        // No comment column is read, so the comment is always empty.
        result.setComment("");

        // Bit 1 is history, 2 is customer write, 4 is customer read and 8 is always visible, so a
        // flags value of 5 gives history and customer read only.
        final int flags = rs.getInt("flags");
        result.setHistory( (flags & 1) > 0 );
        result.setCustomerWrite( (flags & 2) > 0 );
        result.setCustomerRead( (flags & 4) > 0 );
        result.setAlwaysVisible( (flags & 8) > 0 );
        return result;
    }

    @Override
    protected void updateImpl(ContractParameterGroupAttr contractParameterGroupAttr)
            throws BGException, SQLException
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;

            // Packs the four options into the same bits getFromRS reads. For example, history and
            // always visible give 1 | 8 = 9, which is written as a byte.
            int flags = contractParameterGroupAttr.isHistory() ? 1 : 0;

            flags |= contractParameterGroupAttr.isCustomerWrite() ? 2 : 0;
            flags |= contractParameterGroupAttr.isCustomerRead() ? 4 : 0;
            flags |= contractParameterGroupAttr.isAlwaysVisible() ? 8 : 0;

            int index;
            // An id of zero or less means a new row: the order is recomputed, and any order set by
            // the caller is replaced.
            if( contractParameterGroupAttr.getId() <= 0 ){
                // The next sort is one past the current maximum, or 1 when the table is empty;
                // with a maximum sort of 7 the new row gets 8.
                query = "SELECT if ( isnull( max(sort) ), 1, max(sort) + 1 ) FROM " + tableName;
                ps = con.prepareStatement( query );

                ResultSet rs = ps.executeQuery();
                if( rs.next() ){
                    contractParameterGroupAttr.setOrder( rs.getInt(1) );
                }
                ps.close();

                query = "INSERT INTO " + tableName + " SET title=?, sort=?, script=?, pt=?, flags=?";
                // Placeholders 4 and 5 are pt and flags; placeholders 1 to 3 are shared with the
                // update branch and bound after the if.
                index = 4;
                ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
                // The type is converted back to a pt code only on insert. The UPDATE statement has
                // no pt column, so an existing parameter keeps its stored pt.
                ps.setInt( index++, toParameterType(contractParameterGroupAttr.getType()) );
                ps.setByte( index++, (byte)flags );
            }
            else{
                query = "UPDATE " + tableName + " SET title=?, sort=?, script=?"
                        + ", flags=? WHERE id=?";

                ps = con.prepareStatement( query );
                // In the UPDATE, placeholder 4 is flags and placeholder 5 is the id in the WHERE
                // clause.
                index = 4;
                ps.setByte( index++, (byte)flags );

                ps.setInt( index++, contractParameterGroupAttr.getId() );
            }

            // Title, sort and an empty script are bound last, at positions 1 to 3 in both
            // statements.
            index = 1;
            ps.setString( index++, contractParameterGroupAttr.getTitle() );
            ps.setInt( index++, contractParameterGroupAttr.getOrder() );
            ps.setString( index++, "" );

            ps.executeUpdate();

            // For an insert, the generated key is copied back into the passed object, so the
            // caller sees the new id.
            if( contractParameterGroupAttr.getId() <= 0 ){
                contractParameterGroupAttr.setId(ServerUtils.lastInsertId(ps));
            }

            ps.close();

            // Runs after every save, once the new flags are written.
            ContractParameterManager.resetParametersHistoryMap();
        }
        catch( Exception ex ){
            // Every failure, SQL or otherwise, reaches the caller wrapped in BGException.
            throw new BGException( ex );
        }
    }

    @Override
    public ContractParameterGroupAttr getDirectoryItem(String title)
            throws Exception
    {
        return super.get("title=?", new Object[]{title});
    }

    /**
     * Список Атрибуты объекта
     */
    public List<ContractParameterGroupAttr> directoryItems()
            throws Exception
    {
        return super.list(null, "sort");
    }

    /**
    * Список параметров договора, входящих в группу параметров
    *
    * @param parameterIds - набор идентификаторов параметров, входящих в группу
    * @return список параметров
    */
    public List<ContractParameterGroupAttr> list(Set<Integer> parameterIds)
            throws BGException
    {
        // A null or empty set returns an immutable empty list without querying. Otherwise the ids
        // are joined into an IN clause, and the results come back ordered by sort.
        if (parameterIds != null && !parameterIds.isEmpty()) {
            return list("id IN ( " + Utils.toString(parameterIds) + " )", "sort");
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Непосредственный метод получения списка параметров
     *
     * @param paramGroupId Идентификатор группы
     * @throws java.sql.SQLException
     * @throws ru.seltevo.bgbilling.common.BGException
     */
    public List<ContractParameterGroupAttr> list( int paramGroupId )
            throws SQLException, BGException
    {
        // Group id 0 selects every parameter; any other id selects only those linked to that group
        // through contract_parameter_group.
        boolean allAttr = (paramGroupId == 0);

        List<ContractParameterGroupAttr> result
                = new ArrayList<ContractParameterGroupAttr>();

        String query = " SELECT * FROM " + tableName + " AS pref "
                + (allAttr ? ""
                        : "WHERE id IN (SELECT pid FROM contract_parameter_group WHERE gid=?) ")
                + "ORDER BY sort";

        try ( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // The gid placeholder exists only in the filtered query, so for group 0 nothing is
            // bound.
            if( !allAttr )
                ps.setInt( 1, paramGroupId );

            try ( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    ContractParameterGroupAttr attr = getFromRS( rs );

                    // Rows whose pt is outside the known codes map to type 0 in getFromRS and are
                    // left out.
                    if( attr.getType() > 0 )
                        result.add( attr );
                }
            }
        }

        return result;
    }

    @Override
    protected int deleteImpl(int id)
            throws BGException, SQLException
    {
        // Throws before anything is removed if the parameter still belongs to a group.
        checkUsed( id );

        return super.deleteImpl( id );
    }

    private void checkUsed(int id)
            throws SQLException, BGMessageException
    {
        boolean found = false;

        String query;

        // Any link row whose pid equals the id makes the query return a row. The WHERE on pref.id
        // also requires the parameter row itself to exist.
        query = "SELECT pref.* FROM contract_parameter_group as gr LEFT JOIN " + tableName
                + " as pref ON pref.id=gr.pid WHERE pref.id=? LIMIT 1";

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
            throw new BGMessageException( "Удаление невозможно, параметр используется в группе параметров." );
        }
    }

/**
 * Запись информации о том, какие параметры входят в группу параметров
 *
 * @param contractParameterGroupId - идентификатор группы параметров
 * @param parameterIds - набор идентификаторов параметров
 *
 */
public void updateLink( int contractParameterGroupId, Set<Integer> parameterIds ) throws BGException {
    // Replaces the group's links wholesale: all existing rows for the group are deleted, then one
    // row per id is inserted in a single batch. An empty set leaves the group with no parameters,
    // and parameterIds must not be null.
    String query = "DELETE FROM contract_parameter_group WHERE gid=?";

    try (PreparedStatement ps = con.prepareStatement( query ))
    {
        ps.setInt( 1, contractParameterGroupId );
        ps.executeUpdate();
    }
    catch (SQLException ex)
    {
        throw new BGException( ex );
    }
    query = "INSERT INTO contract_parameter_group SET gid=?, pid=?";
    try (PreparedStatement ps = con.prepareStatement( query ))
    {
        // The gid stays bound across the whole batch; only pid changes for each entry.
        ps.setInt( 1, contractParameterGroupId );
        for (Integer id : parameterIds) {
            ps.setInt( 2, id );
            ps.addBatch();
        }
        ps.executeBatch();
    }
    catch (SQLException ex)
    {
        throw new BGException( ex );
    }
}

    /**
     * Обновление sort
     *
     * @throws BGException
     */
public void updateOrderPosition(List<ContractParameterGroupAttr> list)
    throws BGException
{
    // Writes each item's current order as it stands, one UPDATE per item. An id not found in the
    // table changes nothing, and an empty list runs no statement.
    final String query = "UPDATE " + tableName + " SET sort=? WHERE id=?";
    try (PreparedStatement ps = con.prepareStatement( query )) {
        for( ContractParameterGroupAttr groupAttr : list ) {
            ps.setInt( 1, groupAttr.getOrder() );
            ps.setInt( 2, groupAttr.getId() );
            ps.executeUpdate();
        }
    }
    catch( SQLException e ) {
        throw new BGException( e );
    }
}
}
