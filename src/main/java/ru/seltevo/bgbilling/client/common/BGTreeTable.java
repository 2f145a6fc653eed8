/*
 * Shows a TreeTableModel as a table whose rows are the visible rows of one JTree. That tree paints
 * the tree column and also holds expansion and selection. RowModel maps each table row to the tree
 * path at that row and asks the model for the cell value. One SelectionModel serves both views, so
 * choosing a row selects the node and the reverse. Expansion and model changes call refresh, which
 * rebuilds the rows.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.table.tree.DefaultTreeTableModel;
import ru.seltevo.bgbilling.client.common.table.tree.TreeTableModel;

/**
 * Дерево-таблица: строки - видимые узлы дерева {@link #getTree()}, столбцы - из модели
 * {@link TreeTableModel}; столбец класса TreeTableModel рисуется деревом. Выбор строки таблицы и
 * выбор узла дерева - одно и то же. Щелчок левее названия узла раскрывает и сворачивает его.
 */
public class BGTreeTable
	extends JTable
{
	private final TreeTableModel treeTableModel;
	private final TreeRenderer tree;
	private final SelectionModel selection = new SelectionModel();
	private final RowModel rowModel = new RowModel();

	public BGTreeTable( TreeTableModel model )
	{
		this.treeTableModel = model;
		this.tree = new TreeRenderer( model );
		// Registering the tree as a view lets the model's expand(node) open nodes in this table.
		if( model instanceof DefaultTreeTableModel<?> defaultModel )
		{
			defaultModel.addView( tree );
		}
		// The tree and the table share one selection model; JTree also gives it the tree's row
		// mapper, which resetRowSelection uses to turn paths into rows.
		tree.setSelectionModel( selection );
		setModel( rowModel );
		setSelectionModel( selection.getListSelectionModel() );
		setDefaultRenderer( TreeTableModel.class, tree );
		// Equal row heights keep each table row aligned with one tree row, since the renderer
		// shifts the tree by whole rows.
		tree.setRowHeight( getRowHeight() );
		setShowGrid( false );

		tree.addTreeExpansionListener( new TreeExpansionListener()
		{
			@Override
			public void treeExpanded( TreeExpansionEvent event )
			{
				// Expanding or collapsing changes which nodes are visible, so the row count
				// changes.
				refresh();
			}

			@Override
			public void treeCollapsed( TreeExpansionEvent event )
			{
				refresh();
			}
		} );
		// дерево обрабатывает изменения модели раньше или позже этого слушателя, поэтому строки
		// таблицы пересчитываются после обработки события
		model.addTreeModelListener( new TreeModelListener()
		{
			@Override
			public void treeNodesChanged( TreeModelEvent e )
			{
				SwingUtilities.invokeLater( BGTreeTable.this::refresh );
			}

			@Override
			public void treeNodesInserted( TreeModelEvent e )
			{
				SwingUtilities.invokeLater( BGTreeTable.this::refresh );
			}

			@Override
			public void treeNodesRemoved( TreeModelEvent e )
			{
				SwingUtilities.invokeLater( BGTreeTable.this::refresh );
			}

			@Override
			public void treeStructureChanged( TreeModelEvent e )
			{
				SwingUtilities.invokeLater( BGTreeTable.this::refresh );
			}
		} );
		addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				int row = rowAtPoint( e.getPoint() );
				int column = columnAtPoint( e.getPoint() );
				if( row < 0 || column < 0 || getColumnClass( column ) != TreeTableModel.class )
				{
					return;
				}
				TreePath path = tree.getPathForRow( row );
				Rectangle bounds = tree.getPathBounds( path );
				// The press is measured from the cell's left edge and compared with the left edge
				// of the node's label. For a label starting at x=40, a press at 25 toggles the
				// node and one at 50 only selects it; leaves never toggle.
				if( path != null && bounds != null && e.getX() - getCellRect( row, column, true ).x < bounds.x
					&& !treeTableModel.isLeaf( path.getLastPathComponent() ) )
				{
					if( tree.isExpanded( path ) )
					{
						tree.collapsePath( path );
					}
					else
					{
						tree.expandPath( path );
					}
				}
			}
		} );
	}

	/**
	 * Дерево, которое рисует столбец дерева и хранит выбор и раскрытые узлы.
	 */
	public JTree getTree()
	{
		return tree;
	}

	/**
	 * Пересчитывает строки по видимым узлам дерева, сохраняя выбранный узел.
	 */
	private void refresh()
	{
		// The flag makes the list listener ignore the selection clearing that fireTableDataChanged
		// causes, so the selected node survives; resetRowSelection then marks that node's new row.
		selection.updating = true;
		try
		{
			rowModel.fireTableDataChanged();
		}
		finally
		{
			selection.updating = false;
		}
		selection.resetRowSelection();
		repaint();
	}

	/**
	 * Строки таблицы - видимые узлы дерева.
	 */
	private class RowModel
		extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			// Children of a collapsed node get no table rows.
			return tree.getRowCount();
		}

		@Override
		public int getColumnCount()
		{
			return treeTableModel.getColumnCount();
		}

		@Override
		public String getColumnName( int column )
		{
			return treeTableModel.getColumnName( column );
		}

		@Override
		public Class<?> getColumnClass( int column )
		{
			return treeTableModel.getColumnClass( column );
		}

		@Override
		public Object getValueAt( int row, int column )
		{
			TreePath path = tree.getPathForRow( row );
			return path != null ? treeTableModel.getValueAt( path.getLastPathComponent(), column ) : null;
		}

		@Override
		public boolean isCellEditable( int row, int column )
		{
			TreePath path = tree.getPathForRow( row );
			return path != null && treeTableModel.isCellEditable( path.getLastPathComponent(), column );
		}

		@Override
		public void setValueAt( Object value, int row, int column )
		{
			TreePath path = tree.getPathForRow( row );
			if( path != null )
			{
				treeTableModel.setValueAt( value, path.getLastPathComponent(), column );
			}
		}
	}

	/**
	 * Выбор узлов дерева, он же выбор строк таблицы: выбранные строки таблицы переводятся в узлы,
	 * выбранные узлы - в строки.
	 */
	private class SelectionModel
		extends DefaultTreeSelectionModel
	{
		private boolean updating = false;

		SelectionModel()
		{
			setSelectionMode( SINGLE_TREE_SELECTION );
			listSelectionModel.addListSelectionListener( e -> {
				// Drag events and events caused by this model's own updates are skipped, so the
				// two selections don't feed each other in a loop.
				if( !updating && !e.getValueIsAdjusting() )
				{
					updating = true;
					try
					{
						int row = listSelectionModel.getMinSelectionIndex();
						TreePath path = row >= 0 ? tree.getPathForRow( row ) : null;
						// No selected row, or a row the tree lacks, clears the node selection.
						if( path == null )
						{
							clearSelection();
						}
						else if( !path.equals( getSelectionPath() ) )
						{
							setSelectionPath( path );
						}
					}
					finally
					{
						updating = false;
					}
				}
			} );
		}

		ListSelectionModel getListSelectionModel()
		{
			return listSelectionModel;
		}

		@Override
		public void resetRowSelection()
		{
			// While the table drives the selection, rebuilding rows from paths is skipped so the
			// user's row stays; otherwise the flag hides the resulting row changes from the list
			// listener.
			if( !updating )
			{
				updating = true;
				try
				{
					super.resetRowSelection();
				}
				finally
				{
					updating = false;
				}
			}
		}
	}

	/**
	 * Дерево, рисующее ячейку столбца дерева: оно размером во всю таблицу и сдвигается так, что в
	 * ячейке видна строка этой ячейки.
	 */
	private class TreeRenderer
		extends JTree
		implements TableCellRenderer
	{
		/**
		 * The row the renderer was last asked to draw; paint shifts by it.
		 */
		private int visibleRow;

		TreeRenderer( TreeTableModel model )
		{
			super( model );
		}

		@Override
		public void setBounds( int x, int y, int w, int h )
		{
			// The tree ignores the cell's y and height and is laid out as tall as the whole table,
			// so every visible row has a place.
			super.setBounds( x, 0, w, BGTreeTable.this.getHeight() );
		}

		@Override
		public void paint( Graphics g )
		{
			// For row 3 at row height 16 the tree moves up 48 pixels, bringing row 3 to the top of
			// the cell.
			g.translate( 0, -visibleRow * getRowHeight() );
			super.paint( g );
		}

		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
		{
			setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
			visibleRow = row;
			return this;
		}
	}
}
