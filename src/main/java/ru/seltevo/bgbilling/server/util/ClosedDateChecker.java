package ru.seltevo.bgbilling.server.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Проверка закрытого периода: данные по дату закрытия включительно изменять нельзя. Дата закрытия
 * периода вида type задаётся параметром сервера "closed.period.&lt;type&gt;.date" в виде
 * "dd.MM.yyyy" (например closed.period.1.date=31.12.2023); без параметра период не закрыт.
 */
public class ClosedDateChecker
{
	private static final Logger log = LogManager.getLogger();

	/** Вид периода, который проверяется при изменении данных договоров. */
	private static final int TYPE_DEFAULT = 1;

	/**
	 * One shared instance. All state comes from the server setup at call time.
	 */
	private static final ClosedDateChecker instance = new ClosedDateChecker();

	public static ClosedDateChecker getInstance()
	{
		return instance;
	}

	/**
	 * Дата закрытия периода вида type или null, если период не закрыт (или дата задана неверно -
	 * ошибка записывается в лог).
	 */
	public Calendar getClosePeriodDate( int type )
	{
		// Example: type 1 reads "closed.period.1.date".
		String key = "closed.period." + type + ".date";
		String value = Setup.getSetup().get( key, null );
		// A missing or blank value means the period is open, so null is returned.
		if( Utils.isBlankString( value ) )
		{
			return null;
		}
		// Surrounding spaces are trimmed, so " 31.12.2023 " is accepted.
		Date date = TimeUtils.parseDate( value.trim(), "dd.MM.yyyy" );
		if( date == null )
		{
			log.error( "Bad date in parameter " + key + ": " + value );
		}
		return TimeUtils.convertDateToCalendar( date );
	}

	/**
	 * Дата закрытия периода, если операцию actionName пользователя userId в модуле moduleId нужно
	 * проверять, иначе null. Проверяются все операции, пока период закрыт.
	 */
	public static Calendar getClosePeriodDateIfChecking( String actionName, int moduleId, int userId )
	{
		// The arguments do not affect the result. Only the default period type is read.
		return getInstance().getClosePeriodDate( TYPE_DEFAULT );
	}

	/**
	 * Запрещает изменение даты с oldDate на newDate, если хотя бы одна из них (кроме пустой - открытой
	 * границы) лежит в закрытом периоде по closedDate включительно; неизменная дата не проверяется.
	 */
	public static void checkDatesForUpdate( Calendar closedDate, Date oldDate, Date newDate )
		throws BGMessageException
	{
		// An unchanged date skips the check: both null, or both set and equal as dates. Example:
		// old null and new 15.01.2024 is a change, so the check runs.
		if( oldDate == null ? newDate == null : newDate != null && TimeUtils.dateEqual( oldDate, newDate ) )
		{
			return;
		}
		// A null date is never closed. Moving an end from 10.12.2023 to open still fails when the
		// closing date is 31.12.2023, because the old date is closed.
		if( isClosed( closedDate, oldDate ) || isClosed( closedDate, newDate ) )
		{
			// closedDate must be non-null whenever a compared date is non-null.
			throw new BGMessageException( "Изменение в закрытом периоде (по " + TimeUtils.formatDate( closedDate.getTime() ) + ") запрещено" );
		}
	}

	/**
	 * Проверка изменения периода с old1 - old2 на new1 - new2: начало и конец проверяются как в
	 * {@link #checkDatesForUpdate(Calendar, Date, Date)}.
	 */
	public static void checkDatesForUpdate( Calendar closedDate, Date old1, Date old2, Date new1, Date new2 )
		throws BGMessageException
	{
		// Start and end are checked independently, so either one alone can reject the update.
		checkDatesForUpdate( closedDate, old1, new1 );
		checkDatesForUpdate( closedDate, old2, new2 );
	}

	public static void checkDatesForUpdate( Calendar closedDate, Calendar old1, Calendar old2, Calendar new1, Calendar new2 )
		throws BGMessageException
	{
		checkDatesForUpdate( closedDate, TimeUtils.convertCalendarToDate( old1 ), TimeUtils.convertCalendarToDate( old2 ),
							 TimeUtils.convertCalendarToDate( new1 ), TimeUtils.convertCalendarToDate( new2 ) );
	}

	/**
	 * Запрещает удаление данных на дату date, если она лежит в закрытом периоде по closedDate
	 * включительно.
	 */
	public static void checkDatesForDelete( Calendar closedDate, Date date )
		throws BGMessageException
	{
		if( isClosed( closedDate, date ) )
		{
			throw new BGMessageException( "Удаление в закрытом периоде (по " + TimeUtils.formatDate( closedDate.getTime() ) + ") запрещено" );
		}
	}

	public static void checkDatesForDelete( Calendar closedDate, Calendar date )
		throws BGMessageException
	{
		checkDatesForDelete( closedDate, TimeUtils.convertCalendarToDate( date ) );
	}

	private static boolean isClosed( Calendar closedDate, Date date )
	{
		// Inclusive: a date equal to the closing date counts as closed.
		return date != null && TimeUtils.dateBeforeOrEq( date, closedDate.getTime() );
	}
}
