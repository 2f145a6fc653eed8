/*
 * Swing table of contract parameters filled from an XML node. setRowsData fills two parallel
 * lists, rows and values, which share the same index. The inner model reads column 0 from rows and
 * column 1 from values, and derives column 2 from the parameter type. The cell renderer and editor
 * are chosen per cell, so flag values show and edit as check boxes while all other cells use the
 * table defaults.
 */
package seltevo.billing.module.contract;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Таблица параметров договора: столбцы "Параметр" (значение - строка {@link ContractParameterTableRow}),
 * "Значение" (флаг - Boolean, остальные - текст; изменяются на месте текст и флаг) и "История".
 */
public class TableContractParameters
	extends JTable
{
	private static final String[] COLUMNS = { "Параметр", "Значение", "История" };

	private final List<ContractParameterTableRow> rows = new ArrayList<>();
	/**
	 * Holds the column 1 value for each row at the same index as rows: a Boolean for type 5,
	 * otherwise the raw value attribute. Edits are stored here.
	 */
	private final List<Object> values = new ArrayList<>();

	/**
	 * @param owner панель, которая показывает таблицу
	 */
	public TableContractParameters( Object owner )
	{
		setModel( new AbstractTableModel()
		{
			@Override
			public int getRowCount()
			{
				return rows.size();
			}

			@Override
			public int getColumnCount()
			{
				return COLUMNS.length;
			}

			@Override
			public String getColumnName( int column )
			{
				return COLUMNS[column];
			}

			@Override
			public Object getValueAt( int row, int column )
			{
				return switch( column )
				{
					case 0 -> rows.get( row );
					case 1 -> values.get( row );
					// A type 10 row shows an empty history cell, and every other type shows the
					// word "история".
					default -> rows.get( row ).getParameterType() != 10 ? "история" : "";
				};
			}

			@Override
			public boolean isCellEditable( int row, int column )
			{
				int type = rows.get( row ).getParameterType();
				// Only the value column of type 1 and type 5 rows can be edited.
				return column == 1 && (type == 1 || type == 5);
			}

			@Override
			public void setValueAt( Object value, int row, int column )
			{
				if( column == 1 )
				{
					// Only the values list changes, so the ContractParameterTableRow keeps the
					// value that was read from the XML.
					values.set( row, value );
					fireTableCellUpdated( row, column );
				}
			}
		} );
		setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		getTableHeader().setReorderingAllowed( false );
		getColumnModel().getColumn( 0 ).setPreferredWidth( 250 );
		getColumnModel().getColumn( 1 ).setPreferredWidth( 400 );
		getColumnModel().getColumn( 2 ).setPreferredWidth( 80 );
	}

	/**
	 * Строки из элементов "parameter" узла parameters (атрибуты pid, pt, title, value); type - только
	 * параметры этого типа (null - всех), filled - только с значением (флаг - установленный).
	 */
	public void setRowsData( Node parameters, String type, boolean filled )
	{
		rows.clear();
		values.clear();
		if( parameters != null )
		{
			for( Element element : XMLUtils.selectElements( parameters, "parameter" ) )
			{
				// A missing or non-numeric pt falls back to the default 0 given to Utils.parseInt.
				int pt = Utils.parseInt( element.getAttribute( "pt" ), 0 );
				String value = element.getAttribute( "value" );
				// A flag is true only for "true" or "1"; any other text, such as "yes", gives
				// false.
				Object cell = pt == 5 ? Boolean.valueOf( "true".equals( value ) || "1".equals( value ) ) : value;
				// Skips the element when type is set and differs from pt as text; for example,
				// type "5" drops a pt 6 row. With filled set, it also skips unset flags and blank
				// values.
				if( (type != null && !type.equals( String.valueOf( pt ) )) || (filled && (pt == 5 ? !(Boolean)cell : Utils.isBlankString( value ))) )
				{
					continue;
				}
				rows.add( new ContractParameterTableRow( Utils.parseInt( element.getAttribute( "pid" ), 0 ), pt, element.getAttribute( "title" ), value ) );
				values.add( cell );
			}
		}
		((AbstractTableModel)getModel()).fireTableDataChanged();
	}

	@Override
	public TableCellRenderer getCellRenderer( int row, int column )
	{
		// The view row is mapped to the model index, so sorting or filtering still finds the
		// matching entry in values.
		return column == 1 && values.get( convertRowIndexToModel( row ) ) instanceof Boolean ? getDefaultRenderer( Boolean.class )
			: super.getCellRenderer( row, column );
	}

	@Override
	public TableCellEditor getCellEditor( int row, int column )
	{
		return column == 1 && values.get( convertRowIndexToModel( row ) ) instanceof Boolean ? getDefaultEditor( Boolean.class )
			: super.getCellEditor( row, column );
	}
}
