package seltevo.billing.server.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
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
}
