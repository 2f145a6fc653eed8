package ru.seltevo.bgbilling.client.common;

import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Ввод периода: даты начала и окончания в виде dd.MM.yyyy; пустая дата - период не ограничен с
 * этой стороны. Дата, изменённая пользователем (Enter или уход из поля), сообщается слушателям
 * свойств как "date1" или "date2".
 */
public class BGControlPanelPeriod
	extends JPanel
{
	private final JTextField dateFrom = new JTextField( 8 );
	private final JTextField dateTo = new JTextField( 8 );
	/**
	 * Показанные или принятые даты: с ними сравнивается ввод; к dateTo2 возвращает
	 * {@link #undoDateCalendar2()}.
	 */
	private String dateFrom1 = "";
	private String dateTo1 = "";
	private String dateTo2 = "";

	public BGControlPanelPeriod()
	{
		dateFrom.setName( "dateFrom" );
		dateTo.setName( "dateTo" );
		add( new JLabel( "Период с" ) );
		add( dateFrom );
		add( new JLabel( "по" ) );
		add( dateTo );
		// Enter and focus loss both commit. A commit compares against the stored value, so doing
		// both fires one event.
		dateFrom.addActionListener( e -> commitFrom() );
		dateTo.addActionListener( e -> commitTo() );
		dateFrom.addFocusListener( new java.awt.event.FocusAdapter()
		{
			@Override
			public void focusLost( java.awt.event.FocusEvent e )
			{
				commitFrom();
			}
		} );
		dateTo.addFocusListener( new java.awt.event.FocusAdapter()
		{
			@Override
			public void focusLost( java.awt.event.FocusEvent e )
			{
				commitTo();
			}
		} );
	}

	private void commitFrom()
	{
		String old = dateFrom1;
		// An unchanged date fires nothing; a change fires with the old and new text.
		if( !old.equals( getDateString1() ) )
		{
			dateFrom1 = getDateString1();
			firePropertyChange( "date1", old, dateFrom1 );
		}
	}

	private void commitTo()
	{
		String old = dateTo1;
		if( !old.equals( dateTo.getText().trim() ) )
		{
			// The end date accepted before this change is kept for undoDateCalendar2. Only the end
			// date has such an undo.
			dateTo2 = old;
			dateTo1 = dateTo.getText().trim();
			firePropertyChange( "date2", old, dateTo1 );
		}
	}

	/**
	 * Показывает период period (null - пустой).
	 */
	public void setPeriod( Period period )
	{
		setDateString1( period != null ? TimeUtils.formatDate( period.getDateFrom() ) : "" );
		setDateString2( period != null ? TimeUtils.formatDate( period.getDateTo() ) : "" );
	}

	/**
	 * Введённый период; дата, не подходящая под формат, - ошибка.
	 */
	public Period getPeriod()
	{
		return new Period( parse( dateFrom ), getDateTo() );
	}

	/**
	 * Показывает дату начала (dd.MM.yyyy, null - пустая).
	 */
	public void setDateString1( String date )
	{
		// The stored value is updated together with the text, so a date set from code fires no
		// "date1" on the next focus loss.
		dateFrom1 = date != null ? date : "";
		dateFrom.setText( dateFrom1 );
	}

	/**
	 * Показывает дату окончания (dd.MM.yyyy, null - пустая).
	 */
	public void setDateString2( String date )
	{
		dateTo1 = date != null ? date : "";
		// Setting the end date from code also resets the undo point to this date.
		dateTo2 = dateTo1;
		dateTo.setText( dateTo1 );
	}

	/**
	 * Введённая дата начала.
	 */
	public String getDateString1()
	{
		return dateFrom.getText().trim();
	}

	/**
	 * Введённая дата окончания; пустая - null, не подходящая под формат - ошибка.
	 */
	public Date getDateTo()
	{
		return parse( dateTo );
	}

	/**
	 * Возвращает дату окончания, которая была до последнего изменения.
	 */
	public void undoDateCalendar2()
	{
		// The stored value is restored too, so undoing fires no "date2" later. A second undo
		// returns to the same date.
		dateTo1 = dateTo2;
		dateTo.setText( dateTo2 );
	}

	private static Date parse( JTextField field )
	{
		Date date = TimeUtils.parseDate( field.getText().trim(), "dd.MM.yyyy" );
		// A null result is accepted only for blank text, which means no bound; for any other text
		// it means a wrong format.
		if( date == null && !field.getText().isBlank() )
		{
			throw new IllegalArgumentException( "Неверная дата \"" + field.getText().trim() + "\", нужна дд.мм.гггг" );
		}
		return date;
	}
}
