package ru.seltevo.bgbilling.client.common;

import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Ввод периода: даты начала и окончания в виде dd.MM.yyyy; пустая дата - период не ограничен с
 * этой стороны.
 */
public class BGControlPanelPeriod
	extends JPanel
{
	private final JTextField dateFrom = new JTextField( 8 );
	private final JTextField dateTo = new JTextField( 8 );

	public BGControlPanelPeriod()
	{
		dateFrom.setName( "dateFrom" );
		dateTo.setName( "dateTo" );
		add( new JLabel( "Период с" ) );
		add( dateFrom );
		add( new JLabel( "по" ) );
		add( dateTo );
	}

	/**
	 * Показывает период period (null - пустой).
	 */
	public void setPeriod( Period period )
	{
		dateFrom.setText( period != null ? TimeUtils.formatDate( period.getDateFrom() ) : "" );
		dateTo.setText( period != null ? TimeUtils.formatDate( period.getDateTo() ) : "" );
	}

	/**
	 * Введённый период; дата, не подходящая под формат, - ошибка.
	 */
	public Period getPeriod()
		throws BGMessageException
	{
		return new Period( parse( dateFrom ), parse( dateTo ) );
	}

	private static Date parse( JTextField field )
		throws BGMessageException
	{
		Date date = TimeUtils.parseDate( field.getText().trim(), "dd.MM.yyyy" );
		if( date == null && !field.getText().isBlank() )
		{
			throw new BGMessageException( "Неверная дата \"" + field.getText().trim() + "\", нужна дд.мм.гггг" );
		}
		return date;
	}
}
