/*
 * Stores contract object types in object_type and the modules each type is linked to in
 * object_type_module. Reading a type runs a second query for its module ids through one prepared
 * statement kept in a field, so close has to be called to release it. Saving or deleting a type
 * rewrites or removes its module links after the main row is handled.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ContractObjectTypeDao
    extends AbstractDirectoryIdDao<ContractObjectType>
{
    public ContractObjectTypeDao( Connection con )
    {
        super( con, "object_type", 0 );
    }

    /**
     * Prepared on the first getFromRS call and reused for every later row until close releases it.
     */
    private PreparedStatement getModuleIdsPS = null;

    @Override
    protected ContractObjectType getFromRS(ResultSet rs)
        throws SQLException, BGException
    {
        ContractObjectType result = new ContractObjectType()
            .setId(rs.getInt("id"))
            .setTitle(rs.getString("title"))
            .setEntityTitleMacros(rs.getString("name_macros"))
            .setComment(rs.getString("comment"))
            .setHidden( rs.getBoolean( "ishidden" ) );

        // The per-row lookup means reading N types issues N extra queries, one per type.
        PreparedStatement ps = getModuleIdsPS;
        if (ps == null)
        {
            ps = getModuleIdsPS = con.prepareStatement( "SELECT mid FROM object_type_module WHERE type_id=?" );
        }
        ps.setInt(1, result.getId());

        // A set, so a mid that appears in several rows is kept once.
        Set<Integer> moduleIds = new HashSet<>();

        try (ResultSet getModuleIdsRS = ps.executeQuery())
        {
            while (getModuleIdsRS.next())
            {
                moduleIds.add(getModuleIdsRS.getInt(1));
            }
        }

        result.setModuleIds(moduleIds);

        return result;
    }

    @Override
    protected void updateImpl( ContractObjectType contractObjectType )
            throws BGException, SQLException
    {
        // Fails fast with NullPointerException on a null type.
        Objects.requireNonNull( contractObjectType );

        boolean update = contractObjectType.getId() > 0;
        // MySQL INSERT ... SET form; the WHERE id placeholder is appended only for an update,
        // after the four value placeholders.
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName
            + " SET title=?, name_macros=?, comment=?, ishidden=?"
            + (update ? " WHERE id=?" : "");
        try (PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS))
        {
            int index = 1;
            ps.setString( index++, contractObjectType.getTitle());
            ps.setString( index++, contractObjectType.getEntityTitleMacros());
            ps.setString( index++, contractObjectType.getComment() );
            ps.setBoolean( index++, contractObjectType.isHidden() );
            if (update)
            {
                ps.setInt( index++, contractObjectType.getId() );
            }
            ps.executeUpdate();
            if (!update)
            {
                // The generated id is needed before the module links below can be written.
                contractObjectType.setId(ServerUtils.lastInsertId(ps));
            }
        }

        // Links are replaced wholesale: every existing row for the type is deleted, then the
        // current set is inserted, so removed modules disappear and an empty set leaves no links.
        query = "DELETE FROM object_type_module WHERE type_id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractObjectType.getId());
            ps.executeUpdate();
        }

        query = "INSERT INTO object_type_module SET type_id=?, mid=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractObjectType.getId());
            for (Integer moduleId : contractObjectType.getModuleIds())
            {
                ps.setInt(2, moduleId);
                // All links go in one batch; with an empty set the batch holds no statements.
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    @Override
    protected int deleteImpl( final int id) throws BGException, SQLException
    {
        // Links are removed after the parent deletes the type row, and the parent's count is
        // returned.
        int result = super.deleteImpl( id );

        String query = "DELETE FROM object_type_module WHERE type_id=?";
        try( PreparedStatement ps = con.prepareStatement(query) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }

        return result;
    }

    @Override
    public void close()
            throws BGException
    {
        super.close();

        try
        {
            if (getModuleIdsPS != null)
            {
                getModuleIdsPS.close();
                // Reset to null so a later getFromRS prepares a fresh statement instead of reusing
                // a closed one.
                getModuleIdsPS = null;
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    public ContractObjectType getDirectoryItem(String title) throws Exception {
        // Looks up a type by exact title through the parent's where-clause query.
        return super.get("title=?", new Object[]{title});
    }

    public List<ContractObjectType> directoryItems() throws Exception {
        // No where clause and no ordering are given, so every type is returned.
        return super.list( null, null, new Object[]{} );
    }
}
