package ru.seltevo.bgbilling.client.common.table.renderer;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Отрисовка ячейки таблицы с заданным выравниванием по горизонтали.
 */
public class HorizontalAlignmentTableCellRenderer
	extends DefaultTableCellRenderer
{
	private static final HorizontalAlignmentTableCellRenderer RIGHT = new HorizontalAlignmentTableCellRenderer( SwingConstants.RIGHT );

	public HorizontalAlignmentTableCellRenderer( int alignment )
	{
		setHorizontalAlignment( alignment );
	}

	/**
	 * Выравнивание по правому краю.
	 */
	public static HorizontalAlignmentTableCellRenderer RIGHT()
	{
		return RIGHT;
	}
}
