/*
 * DAO for counter_sequence rows; the purpose is stored in sequence_type as the enum constant name,
 * written with name() and read back with valueOf.
 */
package ru.seltevo.bgbilling.kernel.sequence.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;

/**
 * Последовательности (таблица counter_sequence).
 */
public class BGSequenceDao
    extends AbstractIdDao<BGSequence>
{
    public BGSequenceDao( Connection con )
    {
        super( con, "counter_sequence" );
    }

    /**
     * Последовательности назначения sequenceType по названию.
     */
    public List<BGSequence> list( BGSequenceType sequenceType )
        throws SQLException
    {
        // The filter value is the constant name; a null sequenceType throws NullPointerException
        // here.
        return list( "sequence_type=?", "title", sequenceType.name() );
    }

    @Override
    protected BGSequence getFromRS( ResultSet rs )
        throws SQLException
    {
        // valueOf throws IllegalArgumentException when the stored sequence_type matches no
        // constant, so such a row cannot be read.
        return new BGSequence().setId( rs.getInt( "id" ) ).setTitle( rs.getString( "title" ) )
            .setSequenceType( BGSequenceType.valueOf( rs.getString( "sequence_type" ) ) );
    }

    @Override
    protected void updateImpl( BGSequence sequence )
        throws SQLException
    {
        try (PreparedStatement ps = prepareStatement( sequence, "title=?, sequence_type=?" ))
        {
            ps.setString( 1, sequence.getTitle() );
            // A sequence with no type fails here with NullPointerException.
            ps.setString( 2, sequence.getSequenceType().name() );
            // 3 is the position after the two bound fields.
            executeUpdate( sequence, 3, ps );
        }
    }
}
