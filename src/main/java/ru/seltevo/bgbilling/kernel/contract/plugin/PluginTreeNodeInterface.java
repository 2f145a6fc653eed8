package ru.seltevo.bgbilling.kernel.contract.plugin;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;

/**
 * Узел дерева сведений о договоре, который добавляет плагин (элемент treeNode расширения
 * ActionContractInfo). Реализация должна иметь публичный конструктор без параметров.
 */
public interface PluginTreeNodeInterface
{
    /**
     * Заголовок узла для договора.
     */
    String getTitle( ServerContext context, int contractId )
        throws BGException;

    /**
     * Значение узла для договора.
     */
    String getValue( ServerContext context, int contractId )
        throws BGException;
}
