/*
 * Renders cells as plain text with the horizontal alignment given to the constructor, which takes
 * a SwingConstants value.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Отрисовка значений ячеек таблицы текстом с заданным выравниванием по горизонтали.
 */
public class HorizontalAlignmentTableCellRenderer
	extends DefaultTableCellRenderer
{
	public HorizontalAlignmentTableCellRenderer( int alignment )
	{
		setHorizontalAlignment( alignment );
	}

	/**
	 * Each factory builds a new renderer, so changing one doesn't affect others.
	 */
	public static HorizontalAlignmentTableCellRenderer LEFT()
	{
		return new HorizontalAlignmentTableCellRenderer( SwingConstants.LEFT );
	}

	public static HorizontalAlignmentTableCellRenderer CENTER()
	{
		return new HorizontalAlignmentTableCellRenderer( SwingConstants.CENTER );
	}

	public static HorizontalAlignmentTableCellRenderer RIGHT()
	{
		return new HorizontalAlignmentTableCellRenderer( SwingConstants.RIGHT );
	}
}
