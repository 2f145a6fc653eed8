package ru.seltevo.bgbilling.client.common.table.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

/**
 * Модель дерева-таблицы над узлами {@link DefaultMutableTreeNode}: в нулевом столбце - сам узел,
 * в столбце n - n-1-й элемент массива значений узла (его userObject).
 */
public class DefaultTreeTableModel<T extends DefaultMutableTreeNode>
	extends DefaultTreeModel
	implements TreeTableModel
{
	/**
	 * Построение узла из элемента XML.
	 */
	public interface GetTreeNodeFromElement<T>
	{
		public T getFromElement( Element element );
	}

	private final String[] columnNames;
	private final Class<?>[] columnClasses;
	private final GetTreeNodeFromElement<T> nodeFactory;
	/**
	 * Деревья, которые показывают модель: в них раскрываются узлы {@link #expand(DefaultMutableTreeNode)}.
	 */
	private final List<JTree> views = new ArrayList<>();

	/**
	 * columnNames fixes the column count, and columnClasses must be at least as long. Column 0
	 * should have class TreeTableModel so BGTreeTable draws the tree there.
	 */
	public DefaultTreeTableModel( T root, String[] columnNames, Class<?>[] columnClasses, GetTreeNodeFromElement<T> nodeFactory )
	{
		super( root );
		this.columnNames = columnNames;
		this.columnClasses = columnClasses;
		this.nodeFactory = nodeFactory;
	}

	public GetTreeNodeFromElement<T> getNodeFactory()
	{
		return nodeFactory;
	}

	/**
	 * Дерево tree показывает модель.
	 */
	public void addView( JTree tree )
	{
		views.add( tree );
	}

	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public String getColumnName( int column )
	{
		return columnNames[column];
	}

	@Override
	public Class<?> getColumnClass( int column )
	{
		return columnClasses[column];
	}

	@Override
	public Object getValueAt( Object node, int column )
	{
		if( column == 0 )
		{
			// Column 0 is the node itself, painted by the tree.
			return node;
		}
		Object values = ((DefaultMutableTreeNode)node).getUserObject();
		// A user object that is not an array, or is too short, gives an empty cell.
		return values instanceof Object[] array && column - 1 < array.length ? array[column - 1] : null;
	}

	@Override
	public boolean isCellEditable( Object node, int column )
	{
		return false;
	}

	@Override
	public void setValueAt( Object value, Object node, int column )
	{
		// Writes into the node's array in place and notifies listeners. Column 0 and columns past
		// the array are ignored.
		if( column > 0 && ((DefaultMutableTreeNode)node).getUserObject() instanceof Object[] array && column - 1 < array.length )
		{
			array[column - 1] = value;
			nodeChanged( (DefaultMutableTreeNode)node );
		}
	}

	/**
	 * Узел node изменился (его название или значения).
	 */
	public void fireTreeNodeChanged( T node )
	{
		nodeChanged( node );
	}

	/**
	 * Изменились потомки узла node.
	 */
	public void fireTreeStructureChanged( T node )
	{
		nodeStructureChanged( node );
	}

	/**
	 * Раскрывает узел node в деревьях модели.
	 */
	public void expand( T node )
	{
		// Only trees passed to addView are expanded.
		for( JTree tree : views )
		{
			tree.expandPath( new TreePath( getPathToRoot( node ) ) );
		}
	}
}
