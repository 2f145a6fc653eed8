package seltevo.billing.server.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffTreeBuilder;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Деревья тарифа на соединении вызывающего: дерево тарифа (tariff_tree) объединяет деревья
 * модулей (module_tariff_tree) с их узлами (mtree_node).
 */
public class TariffTreeBuilder
    extends AbstractTariffTreeBuilder
{
    private final Connection con;

    public TariffTreeBuilder( Connection con )
    {
        this.con = con;
    }

    /**
     * Создаёт пустое дерево тарифа без родителя.
     *
     * @return код дерева
     */
    public int createTree()
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO tariff_tree SET parent_tree=0", Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.executeUpdate();
            return ServerUtils.lastInsertId( ps );
        }
    }

    /**
     * Удаляет дерево тарифа treeId с деревьями модулей и их узлами. Дерево, от которого наследуют
     * другие деревья (их parent_tree), не удаляется.
     *
     * @return текст ошибки или null, если дерево удалено
     */
    public String deleteTree( int treeId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT (SELECT COUNT(*) FROM tariff_tree WHERE parent_tree=?) + (SELECT COUNT(*) FROM module_tariff_tree WHERE parent_tree=?)" ) )
        {
            ps.setInt( 1, treeId );
            ps.setInt( 2, treeId );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() && rs.getInt( 1 ) > 0 )
                {
                    return "Дерево тарифа используется в других деревьях";
                }
            }
        }

        for( String query : new String[] {
            "DELETE n FROM mtree_node n JOIN module_tariff_tree m ON m.id=n.mtree_id WHERE m.tree_id=?",
            "DELETE FROM module_tariff_tree WHERE tree_id=?",
            "DELETE FROM tariff_tree WHERE id=?" } )
        {
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, treeId );
                ps.executeUpdate();
            }
        }
        return null;
    }
}
