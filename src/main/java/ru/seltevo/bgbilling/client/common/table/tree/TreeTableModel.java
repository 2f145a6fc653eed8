package ru.seltevo.bgbilling.client.common.table.tree;

import javax.swing.tree.TreeModel;

/**
 * Модель дерева-таблицы: узлы дерева - строки, у каждого узла значения столбцов. Класс столбца
 * TreeTableModel.class отмечает столбец, в котором рисуется само дерево.
 */
public interface TreeTableModel
	extends TreeModel
{
	public int getColumnCount();

	public String getColumnName( int column );

	public Class<?> getColumnClass( int column );

	/**
	 * node is a node of this TreeModel, and column ranges from 0 to getColumnCount() - 1.
	 */
	public Object getValueAt( Object node, int column );

	public boolean isCellEditable( Object node, int column );

	public void setValueAt( Object value, Object node, int column );
}
