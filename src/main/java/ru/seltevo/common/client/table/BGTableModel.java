package ru.seltevo.common.client.table;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * Модель таблицы строк-объектов: столбцы задаются в {@link #initColumns()}, значение столбца -
 * свойство объекта строки (его get- или is-метод), если {@link #getValue(Object, int)} не
 * переопределён. Модель знает свою таблицу ({@link #initTable(JTable)}) и отдаёт выбранную в ней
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

		Column( String title, int minWidth, int width, int maxWidth, String property, boolean sortable )
		{
			this.title = title;
			this.minWidth = minWidth;
			this.width = width;
			this.maxWidth = maxWidth;
			this.property = property;
			this.sortable = sortable;
		}
	}

	public BGTableModel( String id )
	{
		this.id = id;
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
		addColumn( "ID", 40, 60, 80, "id", true );
	}

	/**
	 * Столбец с заголовком title и шириной width (не меньше minWidth и не больше maxWidth; -1 - без
	 * ограничения), значение - свойство property объекта строки; sortable - таблицу можно
	 * сортировать по столбцу.
	 */
	protected void addColumn( String title, int minWidth, int width, int maxWidth, String property, boolean sortable )
	{
		columns.add( new Column( title, minWidth, width, maxWidth, property, sortable ) );
	}

	/**
	 * Привязывает модель к таблице: ширины столбцов и сортировка.
	 */
	public void initTable( JTable table )
	{
		this.table = table;
		TableRowSorter<BGTableModel<T>> sorter = new TableRowSorter<>( this );
		for( int i = 0; i < columns.size(); i++ )
		{
			Column column = columns.get( i );
			TableColumn tableColumn = table.getColumnModel().getColumn( i );
			tableColumn.setMinWidth( column.minWidth );
			tableColumn.setPreferredWidth( column.width );
			if( column.maxWidth > 0 )
			{
				tableColumn.setMaxWidth( column.maxWidth );
			}
			sorter.setSortable( i, column.sortable );
		}
		table.setRowSorter( sorter );
	}

	/**
	 * Значение столбца column строки val: свойство столбца.
	 */
	public Object getValue( T val, int column )
		throws Exception
	{
		String property = columns.get( column ).property;
		String name = Character.toUpperCase( property.charAt( 0 ) ) + property.substring( 1 );
		Method getter;
		try
		{
			getter = val.getClass().getMethod( "get" + name );
		}
		catch( NoSuchMethodException e )
		{
			getter = val.getClass().getMethod( "is" + name );
		}
		return getter.invoke( val );
	}

	/**
	 * Заменяет строки таблицы на data.
	 */
	public void setData( List<T> data )
	{
		rows = new ArrayList<>( data );
		fireTableDataChanged();
	}

	/**
	 * Выбранная в таблице строка или null.
	 */
	public T getSelectedRow()
	{
		int row = table != null ? table.getSelectedRow() : -1;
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
			throw new IllegalStateException( e );
		}
	}
}
