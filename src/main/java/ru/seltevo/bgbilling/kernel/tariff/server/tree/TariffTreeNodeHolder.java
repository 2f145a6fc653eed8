package ru.seltevo.bgbilling.kernel.tariff.server.tree;

/**
 * Узел загруженного дерева тарифа с его дочерними узлами.
 */
public class TariffTreeNodeHolder
{
    /** Код узла в дереве тарифа: код дерева в старших 32 битах, код узла - в младших. */
    public final long treeNodeId;
    /** 0 - узел самого дерева, больше 0 - узел унаследованного родительского дерева. */
    public final int deep;
    public final TariffTreeNode<?, ?, ?, ?> node;
    /** Дочерние узлы по порядку; null - их нет. */
    public final TariffTreeNodeHolder[] children;

    public TariffTreeNodeHolder( long treeNodeId, int deep, TariffTreeNode<?, ?, ?, ?> node, TariffTreeNodeHolder[] children )
    {
        // For example, tree 5 and node 7 give 5 * 2^32 + 7.
        this.treeNodeId = treeNodeId;
        this.deep = deep;
        this.node = node;
        this.children = children;
    }

    /**
     * Проводит запрос req через узел: узел, вернувший больше 0, передаёт запрос своим дочерним
     * узлам по порядку. Типы запроса и контекстов - те, что ждут узлы дерева.
     *
     * @param parentTreeNodeId код родительского узла в дереве тарифа; null - для корня
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void execute( Long parentTreeNodeId, Object req, Object context, Object treeContext, Object workerContext )
    {
        // The raw cast skips type checks. A req or context of the wrong type fails only inside the
        // node, with ClassCastException.
        if( ((TariffTreeNode)node).executeImpl( treeNodeId, parentTreeNodeId, req, context, treeContext, workerContext ) > 0 && children != null )
        {
            for( TariffTreeNodeHolder child : children )
            {
                // This node's code becomes the child's parent code. Recursion is as deep as the
                // tree.
                child.execute( treeNodeId, req, context, treeContext, workerContext );
            }
        }
    }
}
