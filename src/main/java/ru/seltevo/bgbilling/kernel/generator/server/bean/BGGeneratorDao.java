/*
 * Maps rows of the counter_generator table to BGGenerator objects and back, leaving generic
 * listing, statement preparation and update execution to AbstractIdDao. Reads turn the stored
 * generator_type text into the enum by name, and writes store the enum name. The column must
 * therefore hold exact constant names, or valueOf throws IllegalArgumentException.
 */
package ru.seltevo.bgbilling.kernel.generator.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;

public class BGGeneratorDao
    extends AbstractIdDao<BGGenerator>
{
    public BGGeneratorDao( Connection con )
    {
        super( con, "counter_generator" );
    }

    /**
     * Filters on the enum name of the type and orders by title; generatorType must not be null,
     * since name() is called on it.
     */
    public List<BGGenerator> list( BGGeneratorType generatorType )
        throws SQLException
    {
        return list( "generator_type=?", "title", generatorType.name() );
    }

    @Override
    protected BGGenerator getFromRS( ResultSet rs )
        throws SQLException
    {
        return new BGGenerator().setId( rs.getInt( "id" ) ).setTitle( rs.getString( "title" ) )
            .setPattern( rs.getString( "pattern" ) ).setSequenceId( rs.getInt( "sequence_id" ) )
            .setGeneratorType( BGGeneratorType.valueOf( rs.getString( "generator_type" ) ) );
    }

    @Override
    protected void updateImpl( BGGenerator generator )
        throws SQLException
    {
        final String querySet = "title=?, pattern=?, sequence_id=?, generator_type=?";

        try (PreparedStatement ps = prepareStatement( generator, querySet ))
        {
            // Placeholders are numbered in the order of querySet, so arg ends at 5, the next free
            // index, and is handed to executeUpdate together with the statement.
            int arg = 1;
            ps.setString( arg++, generator.getTitle() );
            ps.setString( arg++, generator.getPattern() );
            ps.setInt( arg++, generator.getSequenceId() );
            ps.setString( arg++, generator.getGeneratorType().name() );
            executeUpdate( generator, arg, ps );
        }
    }
}
