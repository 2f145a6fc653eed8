package ru.seltevo.bgbilling.kernel.tariff.server.tree;

/**
 * Загруженное дерево модуля в дереве тарифа ({@link AbstractTariffTreeBuilder}).
 */
public class TariffModuleTree
{
    /**
     * Only rootNode has a getter. The other fields are kept without one.
     */
    private final TariffTreeNodeHolder rootNode;
    /** Дерево тарифа (tariff_tree.id). */
    private final int treeId;
    private final int moduleId;
    /** Имя модуля (module.name). */
    private final String module;

    public TariffModuleTree( TariffTreeNodeHolder rootNode, int treeId, int moduleId, String module )
    {
        this.rootNode = rootNode;
        this.treeId = treeId;
        this.moduleId = moduleId;
        this.module = module;
    }

    /**
     * Корень дерева с дочерними узлами.
     */
    public TariffTreeNodeHolder getRootNode()
    {
        return rootNode;
    }
}
