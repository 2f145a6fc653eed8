/*
 * Formats date cells by the pattern given to the constructor. A Date is first turned into a
 * LocalDateTime in the system time zone. Other values show their toString, and null shows an empty
 * cell.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Отрисовка даты и времени в ячейке таблицы по шаблону (значения Date и LocalDateTime; пустая
 * ячейка для null).
 */
public class DatetimeTableCellRenderer
	extends DefaultTableCellRenderer
{
	private final DateTimeFormatter formatter;

	public DatetimeTableCellRenderer( String pattern )
	{
		this.formatter = DateTimeFormatter.ofPattern( pattern );
		setHorizontalAlignment( SwingConstants.CENTER );
	}

	/**
	 * Шаблон dd.MM.yyyy HH:mm:ss.
	 */
	public static DatetimeTableCellRenderer DEFAULT_DDMMYYYY_HHMMSS()
	{
		// Each call builds a new renderer.
		return new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss" );
	}

	@Override
	protected void setValue( Object value )
	{
		if( value instanceof Date date )
		{
			// The system zone decides the clock time shown for a Date.
			value = LocalDateTime.ofInstant( date.toInstant(), ZoneId.systemDefault() );
		}
		setText( value instanceof LocalDateTime dateTime ? formatter.format( dateTime ) : value != null ? value.toString() : "" );
	}
}
