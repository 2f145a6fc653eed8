package ru.seltevo.common.client.table;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * Модель таблицы строк-объектов: столбцы задаются в {@link #initColumns()}, значение столбца -
 * свойство объекта строки (его get- или is-метод), если {@link #getValue(Object, int)} или
 * {@link #getValueAt(Object, int)} не переопределён. Модель знает свою таблицу ({@link #initTable(JTable)}) и отдаёт выбранную в ней
 * строку.
 */
public abstract class BGTableModel<T>
	extends AbstractTableModel
{
	/**
	 * Код таблицы.
	 */
	private final String id;
	private final List<Column> columns = new ArrayList<>();
	private List<T> rows = new ArrayList<>();
	private JTable table;

	private static class Column
	{
		private final String title;
		private final int minWidth;
		private final int width;
		private final int maxWidth;
		private final String property;
		private final boolean sortable;
		private final TableCellRenderer renderer;

		Column( String title, int minWidth, int width, int maxWidth, String property, boolean sortable, TableCellRenderer renderer )
		{
			this.title = title;
			this.minWidth = minWidth;
			this.width = width;
			this.maxWidth = maxWidth;
			this.property = property;
			this.sortable = sortable;
			this.renderer = renderer;
		}
	}

	public BGTableModel( String id )
	{
		this.id = id;
		// This is called from the constructor, before the subclass's field initializers run.
		// initColumns() must not rely on subclass fields.
		initColumns();
	}

	/**
	 * Задание столбцов ({@link #addColumn(String, int, int, int, String, boolean)}).
	 */
	protected abstract void initColumns();

	/**
	 * Столбец кода записи (свойство id).
	 */
	protected void addColumnId()
	{
		// Width 60 px, kept between 40 and 80 px.
		addColumn( "ID", 40, 60, 80, "id", true );
	}

	/**
	 * Столбец с заголовком title и шириной width (не меньше minWidth и не больше maxWidth; -1 - без
	 * ограничения), значение - свойство property объекта строки; sortable - таблицу можно
	 * сортировать по столбцу.
	 */
	protected void addColumn( String title, int minWidth, int width, int maxWidth, String property, boolean sortable )
	{
		addColumn( title, minWidth, width, maxWidth, property, sortable, null );
	}

	/**
	 * Столбец, как {@link #addColumn(String, int, int, int, String, boolean)}, значения которого
	 * показывает renderer (null - по умолчанию).
	 */
	protected void addColumn( String title, int minWidth, int width, int maxWidth, String property, boolean sortable, TableCellRenderer renderer )
	{
		columns.add( new Column( title, minWidth, width, maxWidth, property, sortable, renderer ) );
	}

	/**
	 * Свойство объекта строки, которое показывает столбец column.
	 */
	public String getIdentifier( int column )
	{
		return columns.get( column ).property;
	}

	/**
	 * Привязывает модель к таблице: ширины столбцов и сортировка.
	 */
	public void initTable( JTable table )
	{
		this.table = table;
		// A new sorter is made on each call, replacing any earlier one and its sort order.
		TableRowSorter<BGTableModel<T>> sorter = new TableRowSorter<>( this );
		for( int i = 0; i < columns.size(); i++ )
		{
			Column column = columns.get( i );
			// Model column i is matched to view column i. Call this before columns are reordered,
			// or widths and renderers land on the wrong columns.
			TableColumn tableColumn = table.getColumnModel().getColumn( i );
			tableColumn.setMinWidth( column.minWidth );
			tableColumn.setPreferredWidth( column.width );
			// A maxWidth of 0 or below, e.g. -1, keeps the table's default maximum.
			if( column.maxWidth > 0 )
			{
				tableColumn.setMaxWidth( column.maxWidth );
			}
			if( column.renderer != null )
			{
				tableColumn.setCellRenderer( column.renderer );
			}
			sorter.setSortable( i, column.sortable );
		}
		table.setRowSorter( sorter );
	}

	/**
	 * Значение столбца column строки val: {@link #getValueAt(Object, int)}.
	 */
	public Object getValue( T val, int column )
		throws Exception
	{
		// Subclasses override either this or getValueAt(T, int). The table reads through this
		// method.
		return getValueAt( val, column );
	}

	/**
	 * Значение столбца column строки val: свойство столбца.
	 */
	public Object getValueAt( T val, int column )
		throws Exception
	{
		String property = columns.get( column ).property;
		// For example, property "contractTitle" gives getContractTitle(), then isContractTitle().
		// An empty property throws StringIndexOutOfBoundsException.
		String name = Character.toUpperCase( property.charAt( 0 ) ) + property.substring( 1 );
		Method getter;
		try
		{
			getter = val.getClass().getMethod( "get" + name );
		}
		catch( NoSuchMethodException e )
		{
			// If neither getter exists, NoSuchMethodException propagates, and getValueAt(int, int)
			// wraps it.
			getter = val.getClass().getMethod( "is" + name );
		}
		return getter.invoke( val );
	}

	/**
	 * Заменяет строки таблицы на data.
	 */
	public void setData( List<T> data )
	{
		// The rows are copied, so later changes to the caller's list do not reach the table.
		rows = new ArrayList<>( data );
		fireTableDataChanged();
	}

	/**
	 * Заменяет строки таблицы на data; keepSelection - выбрать снова строку, равную выбранной до
	 * замены, если она есть среди новых.
	 */
	public void setData( List<T> data, boolean keepSelection )
	{
		// The selection is read before the replacement because fireTableDataChanged makes the
		// table drop it. Rows are matched by equals().
		T selected = keepSelection ? getSelectedRow() : null;
		setData( data );
		if( selected != null && rows.contains( selected ) )
		{
			setSelectedRow( selected );
		}
	}

	/**
	 * Строки таблицы.
	 */
	public List<T> getRows()
	{
		// This is the model's own list. Changing it directly fires no table events.
		return rows;
	}

	/**
	 * Выбирает в таблице строку row; null или строка, которой нет, - снимает выбор.
	 */
	public void setSelectedRow( T row )
	{
		if( table == null )
		{
			return;
		}
		// indexOf uses equals(), so the first equal row is selected.
		int index = rows.indexOf( row );
		if( row == null || index < 0 )
		{
			table.clearSelection();
		}
		else
		{
			// Model indexes are converted to view indexes because the sorter may reorder rows.
			int view = table.convertRowIndexToView( index );
			table.setRowSelectionInterval( view, view );
		}
	}

	/**
	 * Выбранная в таблице строка или null.
	 */
	public T getSelectedRow()
	{
		int row = table != null ? table.getSelectedRow() : -1;
		// The selected view row is converted back to a model index to read the right row object.
		return row < 0 ? null : rows.get( table.convertRowIndexToModel( row ) );
	}

	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	@Override
	public int getColumnCount()
	{
		return columns.size();
	}

	@Override
	public String getColumnName( int column )
	{
		return columns.get( column ).title;
	}

	@Override
	public Object getValueAt( int rowIndex, int columnIndex )
	{
		try
		{
			return getValue( rows.get( rowIndex ), columnIndex );
		}
		catch( Exception e )
		{
			// The exception is made unchecked because the AbstractTableModel method cannot declare
			// it.
			throw new IllegalStateException( e );
		}
	}
}
