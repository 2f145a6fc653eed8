package ru.seltevo.bgbilling.kernel.tariff.server.bean;

/**
 * Узел модульного дерева тарифа (строка mtree_node), прочитанный для копирования дерева.
 */
public class TreeNode
{
    /**
     * A plain row holder: fields are set and read directly, with no checks.
     */
    public int id;
    /** Родительский узел; 0 - корень. */
    public int parentNodeId;
    /** Порядок среди соседних узлов. */
    public int pos;
    public String type;
    public String data;
}
