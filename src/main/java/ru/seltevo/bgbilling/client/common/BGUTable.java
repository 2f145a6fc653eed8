package ru.seltevo.bgbilling.client.common;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица с выбором одной строки; модель {@link BGTableModel} задаёт ей столбцы и отдаёт выбранную
 * строку.
 */
public class BGUTable
	extends JTable
{
	public BGUTable( TableModel model )
	{
		super( model );
		setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// Other models keep the columns JTable creates. Only a BGTableModel configures this table.
		if( model instanceof BGTableModel )
		{
			((BGTableModel<?>)model).initTable( this );
		}
	}
}
