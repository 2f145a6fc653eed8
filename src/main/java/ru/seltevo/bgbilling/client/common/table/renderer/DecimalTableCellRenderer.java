/*
 * Formats BigDecimal cells right-aligned with two decimals and space-grouped thousands, so
 * 1234567.5 shows as "1 234 567.50". Other values show as text and null shows an empty cell.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Отрисовка суммы: по правому краю, с двумя знаками после запятой и пробелами между разрядами.
 */
public class DecimalTableCellRenderer
	extends DefaultTableCellRenderer
{
	/**
	 * Shared instance: DEFAULT() returns this same object on every call.
	 */
	private static final DecimalTableCellRenderer DEFAULT = new DecimalTableCellRenderer();

	private final DecimalFormat format;

	public DecimalTableCellRenderer()
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// Fixed separators make the output the same under any default locale.
		symbols.setGroupingSeparator( ' ' );
		symbols.setDecimalSeparator( '.' );
		format = new DecimalFormat( "#,##0.00", symbols );
		setHorizontalAlignment( SwingConstants.RIGHT );
	}

	public static DecimalTableCellRenderer DEFAULT()
	{
		return DEFAULT;
	}

	@Override
	protected void setValue( Object value )
	{
		// DecimalFormat rounds half-even by default, so 0.125 shows as 0.12.
		setText( value instanceof BigDecimal decimal ? format.format( decimal ) : value == null ? "" : String.valueOf( value ) );
	}
}
