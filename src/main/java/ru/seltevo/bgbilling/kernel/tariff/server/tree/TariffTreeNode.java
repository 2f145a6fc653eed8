package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import ru.seltevo.common.ParameterMap;

/**
 * Узел дерева тарифа на сервере. Класс узла каждого типа указан в tariff.xml модуля (атрибут
 * class2); {@link AbstractTariffTreeBuilder} создаёт узел из строки mtree_node конструктором
 * (int id, ParameterMap data) или (Connection, int moduleId, int id, ParameterMap data).
 *
 * @param <R> запрос тарификации
 * @param <C> контекст тарификации
 * @param <T> контекст прохода по дереву
 * @param <W> контекст потока
 */
public abstract class TariffTreeNode<R, C, T, W>
{
    /** Код узла (mtree_node.id). */
    protected final int id;
    /** Данные узла; под пустым ключом - вся строка данных. */
    protected final ParameterMap parameterMap;

    /**
     * Subclasses must keep one of the two constructor signatures named above so the builder can
     * create them.
     */
    public TariffTreeNode( final int id, final ParameterMap parameterMap )
    {
        this.id = id;
        this.parameterMap = parameterMap;
    }

    /**
     * Сведения об узле для клиента; null - их нет.
     */
    public TariffTreeNodeMetaData getMetaData()
    {
        // Override this for a node that keeps a range. The default reports nothing to the client.
        return null;
    }

    /**
     * Обработка запроса узлом ({@link TariffTreeNodeHolder#execute}).
     *
     * @return больше 0 - запрос идёт дальше, к дочерним узлам; иначе ветка на этом узле
     * заканчивается
     */
    protected abstract int executeImpl( Long treeNodeId, Long parentTreeNodeId, R req, C context, T treeContext, W workerContext );
}
