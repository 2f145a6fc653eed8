package seltevo.billing.server.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffTreeBuilder;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Деревья тарифа на соединении вызывающего: дерево тарифа (tariff_tree) объединяет деревья
 * модулей (module_tariff_tree) с их узлами (mtree_node).
 */
public class TariffTreeBuilder
    extends AbstractTariffTreeBuilder
{
    /**
     * The caller's connection. No method here commits, rolls back or closes it.
     */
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
        // parent_tree=0 marks a tree with no parent. The generated key is the new tree's id.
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
        // One query counts children in both tables. A sum above zero means some tariff tree or
        // module tree names treeId as its parent_tree, and nothing is deleted.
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

        // Order matters. Nodes are deleted through the join to module_tariff_tree first, because
        // once the module trees are gone the join finds none of their nodes.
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

    /**
     * Код дерева модуля moduleId в дереве тарифа treeId; дерева модуля нет - оно создаётся пустым.
     */
    public int getModuleTreeId( int treeId, int moduleId )
        throws SQLException
    {
        // An existing module tree is returned as it is, so repeated calls give the same id and
        // insert only once.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM module_tariff_tree WHERE mid=? AND tree_id=?" ) )
        {
            ps.setInt( 1, moduleId );
            ps.setInt( 2, treeId );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    return rs.getInt( 1 );
                }
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO module_tariff_tree SET mid=?, tree_id=?, lm=?", Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, moduleId );
            ps.setInt( 2, treeId );
            // lm starts at the current time in milliseconds, and setModified only ever raises it.
            ps.setLong( 3, System.currentTimeMillis() );
            ps.executeUpdate();
            return ServerUtils.lastInsertId( ps );
        }
    }

    /**
     * Дописывает в элемент tree узлы дерева модуля moduleId в дереве тарифа treeId (элементы item с
     * атрибутами id, type, parent, data и editable; узлы родительских деревьев не изменяются) и
     * код дерева модуля (атрибут id).
     */
    public void getModuleTree( int treeId, int moduleId, Element tree )
        throws BGException
    {
        addMTreeItems( con, treeId, moduleId, tree, true, 0 );
    }

    /**
     * Добавляет узел типа type последним потомком узла parentId (0 - корень) дерева модуля mtreeId.
     *
     * @return код узла
     */
    public int addNode( int mtreeId, int parentId, String type )
        throws SQLException
    {
        // pos is the number of children parentId already has, so the new node goes after them.
        // With children at 0, 1 and 2 it gets 3. This holds only while sibling positions run
        // 0..n-1 without gaps.
        int pos = 0;
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM mtree_node WHERE mtree_id=? AND parent_node=?" ) )
        {
            ps.setInt( 1, mtreeId );
            ps.setInt( 2, parentId );
            try( ResultSet rs = ps.executeQuery() )
            {
                pos = rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
        int id;
        // data starts empty and is filled later by updateNodeData.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO mtree_node SET parent_node=?, mtree_id=?, type=?, data='', pos=?", Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, parentId );
            ps.setInt( 2, mtreeId );
            ps.setString( 3, type );
            ps.setInt( 4, pos );
            ps.executeUpdate();
            id = ServerUtils.lastInsertId( ps );
        }
        // The module tree is marked as changed only after the insert has succeeded.
        setModified( mtreeId );
        return id;
    }

    /**
     * Записывает данные data узла nodeId дерева модуля mtreeId.
     */
    public void updateNodeData( int mtreeId, int nodeId, String data )
        throws SQLException, BGMessageException
    {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE mtree_node SET data=? WHERE id=? AND mtree_id=?" ) )
        {
            ps.setString( 1, data );
            ps.setInt( 2, nodeId );
            ps.setInt( 3, mtreeId );
            // The node is matched on both id and mtree_id, so a node of another module tree is
            // never changed. Updating no row is reported as an error instead of being ignored.
            if( ps.executeUpdate() == 0 )
            {
                throw new BGMessageException( "Узел " + nodeId + " не найден в дереве модуля " + mtreeId );
            }
        }
        setModified( mtreeId );
    }

    /**
     * Отмечает изменение дерева модуля (lm), чтобы сервер загрузил его заново.
     */
    private void setModified( int mtreeId )
        throws SQLException
    {
        // GREATEST keeps lm strictly increasing even when the clock goes back or two changes fall
        // in the same millisecond. With lm 1000 and a time of 1000 it becomes 1001; with a time of
        // 5000 it becomes 5000.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE module_tariff_tree SET lm=GREATEST(lm+1, ?) WHERE id=?" ) )
        {
            ps.setLong( 1, System.currentTimeMillis() );
            ps.setInt( 2, mtreeId );
            ps.executeUpdate();
        }
    }
}
