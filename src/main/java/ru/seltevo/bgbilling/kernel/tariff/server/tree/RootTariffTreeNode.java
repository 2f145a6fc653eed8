/*
 * Top node of a module's tariff tree; it does no work itself and only passes requests through to
 * its children.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import ru.seltevo.common.ParameterMap;

/**
 * Корень дерева тарифа модуля: передаёт запрос своим дочерним узлам.
 */
public class RootTariffTreeNode
    extends TariffTreeNode<Object, Object, Object, Object>
{
    public RootTariffTreeNode( final int id, final ParameterMap parameterMap )
    {
        super( id, parameterMap );
    }

    @Override
    protected int executeImpl( Long treeNodeId, Long parentTreeNodeId, Object req, Object context, Object treeContext, Object workerContext )
    {
        // Returning 1, which is above 0, makes the holder pass every request on to all children.
        return 1;
    }
}
