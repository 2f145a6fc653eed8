/*
 * Widens a set of domain ids to include every descendant in the domain tree. It reads the whole
 * domain table on each call, through the connection of the current ServerContext. The shared
 * instance keeps no state between calls.
 */
package ru.seltevo.oss.kernel.directories.domain.server;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;

/**
 * Дерево доменов (таблица domain: домен и его родитель parent_id, 0 - корень), читается на
 * соединении текущего {@link ServerContext}.
 */
public class DomainRuntimeMap
{
    private static final DomainRuntimeMap instance = new DomainRuntimeMap();

    public static DomainRuntimeMap getInstance()
    {
        return instance;
    }

    /**
     * Домены domainIds и все их потомки.
     */
    public Set<Integer> getAllDescendantDomainIds( Collection<Integer> domainIds )
        throws SQLException
    {
        Map<Integer, List<Integer>> children = new HashMap<>();
        try( PreparedStatement ps = ServerContext.get().getConnection().prepareStatement( "SELECT id, parent_id FROM domain" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // Groups ids under their parent_id; top-level domains, whose parent is 0, go under
                // key 0.
                children.computeIfAbsent( rs.getInt( 2 ), k -> new ArrayList<>() ).add( rs.getInt( 1 ) );
            }
        }

        Set<Integer> result = new HashSet<>();
        // ArrayDeque rejects null elements, so a null in domainIds throws NullPointerException.
        Deque<Integer> queue = new ArrayDeque<>( domainIds );
        while( !queue.isEmpty() )
        {
            Integer id = queue.poll();
            // add returns false for an id already seen, so repeated ids or a cycle are not
            // expanded again and the loop ends. For example, input [1] with rows 2→1 and 3→2 gives
            // {1, 2, 3}.
            if( result.add( id ) )
            {
                queue.addAll( children.getOrDefault( id, List.of() ) );
            }
        }
        return result;
    }
}
