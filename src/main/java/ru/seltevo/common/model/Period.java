package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlTransient;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.seltevo.common.TimeUtils;

/**
 * Период дат; null в границе - открытая граница.
 */
public class Period
{
	private Date dateFrom;
	private Date dateTo;

	public Period()
	{
	}

	public Period( Date dateFrom, Date dateTo )
	{
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
	}

	/**
	 * Дни с dayFrom по dayTo месяца month (0 - январь) года year; день после конца месяца -
	 * последний день месяца.
	 */
	public Period( int year, int month, int dayFrom, int dayTo )
	{
		// Day 1 so getActualMaximum sees the right month; the time of day is midnight.
		Calendar calendar = new GregorianCalendar( year, month, 1 );
		int dayMax = calendar.getActualMaximum( Calendar.DAY_OF_MONTH );
		// Clamps to the month's last day: dayTo 31 in a 30-day month gives the 30th. Values below
		// 1 are not clamped, and the lenient calendar rolls them into the previous month.
		calendar.set( Calendar.DAY_OF_MONTH, Math.min( dayFrom, dayMax ) );
		this.dateFrom = calendar.getTime();
		// Reuses the same calendar, so both bounds share year, month and midnight time.
		calendar.set( Calendar.DAY_OF_MONTH, Math.min( dayTo, dayMax ) );
		this.dateTo = calendar.getTime();
	}

	public Period( LocalDate dateFrom, LocalDate dateTo )
	{
		this( TimeUtils.convertSqlDateToDate( TimeUtils.convertLocalDateToSqlDate( dateFrom ) ),
			  TimeUtils.convertSqlDateToDate( TimeUtils.convertLocalDateToSqlDate( dateTo ) ) );
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	/**
	 * Начало периода новым календарём или null.
	 */
	public Calendar getDateFromCalendar()
	{
		// Each call builds a new Calendar, so changing it does not change this period.
		return TimeUtils.convertDateToCalendar( dateFrom );
	}

	/**
	 * Конец периода новым календарём или null.
	 */
	public Calendar getDateToCalendar()
	{
		return TimeUtils.convertDateToCalendar( dateTo );
	}

	public LocalDate getLocalDateFrom()
	{
		return TimeUtils.convertDateToLocalDate( dateFrom );
	}

	/**
	 * Конец периода днём dateTo; в XML не передаётся (это тот же конец периода).
	 */
	@XmlTransient
	public void setLocalDateTo( LocalDate dateTo )
	{
		this.dateTo = TimeUtils.convertSqlDateToDate( TimeUtils.convertLocalDateToSqlDate( dateTo ) );
	}

	public LocalDate getLocalDateTo()
	{
		return TimeUtils.convertDateToLocalDate( dateTo );
	}
}
