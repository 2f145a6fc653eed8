/*
 * Swing table model filled from a server data source: loadData fetches a page on the calling
 * thread, then swaps the column and row lists on the event thread and notifies the table, and the
 * getters read those two lists. deleteRows empties the rows but keeps the columns.
 */
package ru.seltevo.bgbilling.kernel.table.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.service.DataSourceService;

/**
 * Модель таблицы, столбцы и строки которой выбирает сервер из источника данных dataSourceId
 * ({@link DataSourceService}).
 */
public class BGDataSourceTableModel
	extends AbstractTableModel
{
	private final String dataSourceId;
	private List<String> columns = new ArrayList<>();
	private List<BGUTableData.Row> rows = new ArrayList<>();

	public BGDataSourceTableModel( String dataSourceId )
	{
		this.dataSourceId = dataSourceId;
	}

	/**
	 * Убирает строки таблицы.
	 */
	public void deleteRows()
	{
		rows = new ArrayList<>();
		fireTableDataChanged();
	}

	/**
	 * Выбирает с сервера страницу params.page (может вызываться не в потоке интерфейса); таблица,
	 * переключатель страниц pages и число записей в countLabel обновляются в потоке интерфейса.
	 */
	public void loadData( ClientContext context, BGUTableParams params, BGControlPanelPages pages, JLabel countLabel )
		throws BGException
	{
		// The remote call runs on the caller's thread; a failure throws here and leaves the table
		// unchanged.
		BGUTableData data = context.getPort( DataSourceService.class ).getData( dataSourceId, params );
		SwingUtilities.invokeLater( () -> {
			// Compared before the fields are replaced: a new column list needs a structure event
			// so the JTable rebuilds its columns, while equal columns need only a data event.
			boolean structureChanged = !columns.equals( data.getColumns() );
			columns = data.getColumns();
			rows = data.getRows();
			if( structureChanged )
			{
				fireTableStructureChanged();
			}
			else
			{
				fireTableDataChanged();
			}
			// Without a page the pager and the record count label keep their previous values.
			if( data.getPage() != null )
			{
				pages.setPage( data.getPage() );
				countLabel.setText( "Записей: " + data.getPage().getRecordCount() );
			}
		} );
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
		return columns.get( column );
	}

	@Override
	public Object getValueAt( int rowIndex, int columnIndex )
	{
		// A row's values are indexed by column, so a row shorter than the column list throws
		// IndexOutOfBoundsException.
		return rows.get( rowIndex ).getValues().get( columnIndex );
	}
}
