/*
 * Reads and writes tariff plan labels over a connection supplied by the caller. Labels come back
 * as a flat list, and the tree shape lives in their parent ids. A link table ties labels to plans,
 * and lookups in either direction share one query helper that collects ids into an ordered set.
 * Writes replace all of a plan's links at once, insert or update a single label, or delete a label
 * after its links. Every SQLException is rethrown wrapped in BGException.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Метки тарифных планов: дерево меток (tariff_label) и привязка меток к планам
 * (tariff_label_link).
 */
public class TariffLabelManager
{
    /**
     * Supplied by the caller; no method here commits or closes it.
     */
    private final Connection con;

    public TariffLabelManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Все метки дерева списком, по названию; родитель метки - в её parentId.
     */
    public List<TariffLabelItem> getTariffLabelItemList()
        throws BGException
    {
        // The whole table comes back in title order, not grouped by parent; a NULL parent_id reads
        // as 0 through getInt.
        List<TariffLabelItem> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, parent_id, title FROM tariff_label ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( new TariffLabelItem()
                    .setId( rs.getInt( "id" ) )
                    .setParentId( rs.getInt( "parent_id" ) )
                    .setTitle( rs.getString( "title" ) ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    /**
     * Метки плана.
     */
    public Set<Integer> getTariffLabelIds( int tariffPlanId )
        throws BGException
    {
        return getIds( "SELECT label_id FROM tariff_label_link WHERE tariff_id=?", tariffPlanId );
    }

    /**
     * Планы с меткой.
     */
    public Set<Integer> getTariffIdsByLabelId( int labelId )
        throws BGException
    {
        return getIds( "SELECT tariff_id FROM tariff_label_link WHERE label_id=?", labelId );
    }

    /**
     * Runs a query with one int parameter and collects the first column. LinkedHashSet keeps the
     * row order and collapses repeated ids, and no rows give an empty set.
     */
    private Set<Integer> getIds( String query, int id )
        throws BGException
    {
        Set<Integer> result = new LinkedHashSet<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( rs.getInt( 1 ) );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    /**
     * Заменяет метки плана переданными.
     */
    public void setTariffLabelIds( int tariffPlanId, Set<Integer> labelIds )
        throws BGException
    {
        try
        {
            // Old links are deleted first, so the plan ends with exactly labelIds. An empty set
            // leaves the plan with no labels, and labelIds must not be null.
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM tariff_label_link WHERE tariff_id=?" ) )
            {
                ps.setInt( 1, tariffPlanId );
                ps.executeUpdate();
            }
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO tariff_label_link (tariff_id, label_id) VALUES (?, ?)" ) )
            {
                // The plan id is bound once and stays set, while only the label id changes before
                // each executeUpdate.
                ps.setInt( 1, tariffPlanId );
                for( int labelId : labelIds )
                {
                    ps.setInt( 2, labelId );
                    ps.executeUpdate();
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Записывает метку: изменяет метку с кодом больше 0, иначе добавляет новую и записывает её код
     * в item; null ничего не меняет.
     */
    public void updateTariffLabelTreeItem( TariffLabelItem item )
        throws BGException
    {
        if( item == null )
        {
            return;
        }
        // With id 0 this builds MySQL's "INSERT INTO tariff_label SET parent_id=?, title=?" and
        // stores the generated id in item. With id 12 it builds the UPDATE with "WHERE id=?",
        // binding 12 as the third parameter.
        boolean update = item.getId() > 0;
        String query = (update ? "UPDATE" : "INSERT INTO") + " tariff_label SET parent_id=?, title=?" + (update ? " WHERE id=?" : "");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, item.getParentId() );
            ps.setString( 2, item.getTitle() );
            if( update )
            {
                ps.setInt( 3, item.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                item.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Удаляет метку и её привязки к планам.
     */
    public void removeTariffLabelItem( int labelId )
        throws BGException
    {
        try
        {
            // Links are deleted before the label itself, so no link row is left pointing at a
            // removed label.
            for( String query : new String[] { "DELETE FROM tariff_label_link WHERE label_id=?", "DELETE FROM tariff_label WHERE id=?" } )
            {
                try( PreparedStatement ps = con.prepareStatement( query ) )
                {
                    ps.setInt( 1, labelId );
                    ps.executeUpdate();
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
