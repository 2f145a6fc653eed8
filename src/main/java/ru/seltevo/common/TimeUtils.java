package ru.seltevo.common;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.seltevo.common.model.Period;

/**
 * Преобразования и сравнения дат. Преобразования принимают null и возвращают null.
 */
public class TimeUtils
{
	/** Формат даты по умолчанию. */
	private static final String DATE_PATTERN = "dd.MM.yyyy";

	/** Названия месяцев по номеру месяца Calendar (0 - январь). */
	public static final String[] monthNames = { "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
		"Сентябрь", "Октябрь", "Ноябрь", "Декабрь" };

	/**
	 * Обнуляет часы, минуты, секунды и миллисекунды календаря.
	 *
	 * @return тот же календарь
	 */
	public static Calendar clear_HOUR_MIN_MIL_SEC( Calendar calendar )
	{
		// HOUR_OF_DAY rather than HOUR, so afternoon times also go to midnight. This changes the
		// argument itself.
		calendar.set( Calendar.HOUR_OF_DAY, 0 );
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
		return calendar;
	}

	public static Date convertCalendarToDate( Calendar calendar )
	{
		return calendar != null ? calendar.getTime() : null;
	}

	/**
	 * Следующий день после даты date, в то же время суток.
	 */
	public static Date getNextDay( Date date )
	{
		// A null date throws NullPointerException here, unlike the converters. Adding a calendar
		// day keeps the wall-clock time across a DST change, so the step may differ from 24 hours.
		Calendar result = convertDateToCalendar( date );
		result.add( Calendar.DAY_OF_MONTH, 1 );
		return result.getTime();
	}

	/**
	 * Предыдущий день перед датой date, в то же время суток.
	 */
	public static Date getPrevDay( Date date )
	{
		// Same rules as getNextDay.
		Calendar result = convertDateToCalendar( date );
		result.add( Calendar.DAY_OF_MONTH, -1 );
		return result.getTime();
	}

	public static Calendar convertDateToCalendar( Date date )
	{
		if( date == null )
		{
			return null;
		}
		// Uses the server's default time zone and locale.
		Calendar result = new GregorianCalendar();
		result.setTime( date );
		return result;
	}

	public static Calendar convertTimestampToCalendar( Timestamp timestamp )
	{
		// Timestamp is a Date, and nanoseconds below a millisecond are dropped.
		return convertDateToCalendar( timestamp );
	}

	public static Calendar convertLocalDateTimeToCalendar( LocalDateTime dateTime )
	{
		// Goes through Timestamp, so the local date-time is read in the default time zone.
		return convertDateToCalendar( convertLocalDateTimeToTimestamp( dateTime ) );
	}

	public static java.sql.Date convertDateToSqlDate( Date date )
	{
		return date != null ? new java.sql.Date( date.getTime() ) : null;
	}

	public static Date convertSqlDateToDate( java.sql.Date date )
	{
		return date != null ? new Date( date.getTime() ) : null;
	}

	public static Date convertTimestampToDate( Timestamp timestamp )
	{
		return timestamp != null ? new Date( timestamp.getTime() ) : null;
	}

	public static java.sql.Date convertCalendarToSqlDate( Calendar calendar )
	{
		return calendar != null ? new java.sql.Date( calendar.getTimeInMillis() ) : null;
	}

	public static java.sql.Date convertLocalDateToSqlDate( LocalDate date )
	{
		// java.sql.Date.valueOf gives midnight of that day in the default time zone.
		return date != null ? java.sql.Date.valueOf( date ) : null;
	}

	public static Timestamp convertDateToTimestamp( Date date )
	{
		return date != null ? new Timestamp( date.getTime() ) : null;
	}

	public static Timestamp convertCalendarToTimestamp( Calendar calendar )
	{
		return calendar != null ? new Timestamp( calendar.getTimeInMillis() ) : null;
	}

	/**
	 * Начало дня даты.
	 */
	public static Timestamp convertLocalDateToTimestamp( LocalDate date )
	{
		return date != null ? Timestamp.valueOf( date.atStartOfDay() ) : null;
	}

	public static Timestamp convertLocalDateTimeToTimestamp( LocalDateTime dateTime )
	{
		return dateTime != null ? Timestamp.valueOf( dateTime ) : null;
	}

	/**
	 * Дата в часовом поясе сервера; принимает и java.sql.Date, и Timestamp.
	 */
	public static LocalDate convertDateToLocalDate( Date date )
	{
		// Going through Timestamp avoids java.sql.Date.toInstant, which throws
		// UnsupportedOperationException. The day is taken in the default time zone.
		return date != null ? new Timestamp( date.getTime() ).toLocalDateTime().toLocalDate() : null;
	}

	public static LocalDateTime convertDateToLocalDateTime( Date date )
	{
		return date != null ? new Timestamp( date.getTime() ).toLocalDateTime() : null;
	}

	public static LocalDateTime convertTimestampToLocalDateTime( Timestamp timestamp )
	{
		return timestamp != null ? timestamp.toLocalDateTime() : null;
	}

	/**
	 * true, если день date1 раньше дня date2 (время суток не учитывается).
	 */
	public static boolean dateBefore( Calendar date1, Calendar date2 )
	{
		// Null arguments throw NullPointerException in all day comparisons.
		return compareDays( date1.getTime(), date2.getTime() ) < 0;
	}

	/**
	 * true, если день date1 раньше дня date2 (время суток не учитывается).
	 */
	public static boolean dateBefore( Date date1, Date date2 )
	{
		return compareDays( date1, date2 ) < 0;
	}

	/**
	 * true, если день date1 не позже дня date2 (время суток не учитывается).
	 */
	public static boolean dateBeforeOrEq( Date date1, Date date2 )
	{
		return compareDays( date1, date2 ) <= 0;
	}

	/**
	 * true, если date1 и date2 - один день (время суток не учитывается).
	 */
	public static boolean dateEqual( Date date1, Date date2 )
	{
		return compareDays( date1, date2 ) == 0;
	}

	/**
	 * true, если день date попадает в период с границами включительно; null в границе периода -
	 * открытая граница.
	 */
	public static boolean dateInPeriod( Date date, Period period )
	{
		return ( period.getDateFrom() == null || compareDays( period.getDateFrom(), date ) <= 0 )
			   && ( period.getDateTo() == null || compareDays( date, period.getDateTo() ) <= 0 );
	}

	/**
	 * true, если день date между днями from и to включительно; null в границе - открытая граница.
	 */
	public static boolean dateInRange( Date date, Date from, Date to )
	{
		// The Period only carries the bounds so that dateInPeriod's open-bound rules apply.
		return dateInPeriod( date, new Period( from, to ) );
	}

	public static boolean dateInRange( Calendar date, Calendar from, Calendar to )
	{
		// A null date throws, while null bounds stay open.
		return dateInRange( convertCalendarToDate( date ), convertCalendarToDate( from ), convertCalendarToDate( to ) );
	}

	/**
	 * Начало дня date в миллисекундах (по календарю calendar) или 0, если date - null.
	 */
	public static long convertDateToMillisFrom( Calendar calendar, Date date )
	{
		if( date == null )
		{
			return 0;
		}
		// Overwrites the caller's calendar, and its time zone decides where the day starts. A null
		// date returns 0, which is the same value as the epoch.
		calendar.setTime( date );
		return clear_HOUR_MIN_MIL_SEC( calendar ).getTimeInMillis();
	}

	/**
	 * Последняя миллисекунда дня date (по календарю calendar) или 0, если date - null.
	 */
	public static long convertDateToMillisTo( Calendar calendar, Date date )
	{
		if( date == null )
		{
			return 0;
		}
		calendar.setTime( date );
		// Start of the next day minus 1 ms, e.g. 10.03 gives 10.03 23:59:59.999. Stepping by
		// calendar day keeps this correct on DST days.
		clear_HOUR_MIN_MIL_SEC( calendar ).add( Calendar.DAY_OF_MONTH, 1 );
		return calendar.getTimeInMillis() - 1;
	}

	/**
	 * true, если период времени с началом timeFrom и концом timeTo (конец не включается)
	 * пересекается с днями от dateFrom до dateTo включительно; null в границе - открытая граница.
	 */
	public static boolean periodInRange( Date timeTo, Date timeFrom, Date dateFrom, Date dateTo )
	{
		// Note the argument order: timeTo comes first. The end is exclusive, so it must be
		// strictly after midnight of dateFrom. A span ending exactly at 00:00 of dateFrom does not
		// reach that day.
		return ( timeTo == null || dateFrom == null || timeTo.after( clear_HOUR_MIN_MIL_SEC( convertDateToCalendar( dateFrom ) ).getTime() ) )
			   && ( timeFrom == null || dateTo == null || compareDays( timeFrom, dateTo ) <= 0 );
	}

	/**
	 * Число месяцев от месяца date1 до месяца date2 (дни не учитываются), например от 31 января до 1
	 * марта - 2.
	 */
	public static int monthsDelta( Date date1, Date date2 )
	{
		LocalDate from = convertDateToLocalDate( date1 );
		LocalDate to = convertDateToLocalDate( date2 );
		// Example: 31.01.2024 to 01.03.2024 gives 0*12 + 3 - 1 = 2. The result is negative when
		// date2 is earlier, and null throws.
		return ( to.getYear() - from.getYear() ) * 12 + to.getMonthValue() - from.getMonthValue();
	}

	private static int compareDays( Date date1, Date date2 )
	{
		// Compares calendar days in the default time zone, so the time of day is ignored.
		return convertDateToLocalDate( date1 ).compareTo( convertDateToLocalDate( date2 ) );
	}

	/**
	 * Дата по шаблону SimpleDateFormat; для null - пустая строка.
	 */
	public static String format( Date date, String pattern )
	{
		// Creates a new SimpleDateFormat on every call, since instances are not thread-safe.
		return date != null ? new SimpleDateFormat( pattern ).format( date ) : "";
	}

	/**
	 * Дата по шаблону DateTimeFormatter; для null - пустая строка.
	 */
	public static String format( LocalDate date, String pattern )
	{
		return date != null ? date.format( DateTimeFormatter.ofPattern( pattern ) ) : "";
	}

	/**
	 * Дата в виде "dd.MM.yyyy"; для null - пустая строка.
	 */
	public static String formatDate( Date date )
	{
		return format( date, DATE_PATTERN );
	}

	/**
	 * Дата для запроса SQL: "yyyy-MM-dd".
	 */
	public static String formatSQLDate( Date date )
	{
		return format( date, "yyyy-MM-dd" );
	}

	/**
	 * Период в виде "dd.MM.yyyy - dd.MM.yyyy"; открытая граница - пустая строка.
	 */
	public static String formatPeriod( Period period )
	{
		return formatDate( period.getDateFrom() ) + " - " + formatDate( period.getDateTo() );
	}

	/**
	 * true, если дни от from1 до to1 и от from2 до to2 (включительно) пересекаются; null в границе -
	 * открытая граница.
	 */
	public static boolean checkDateIntervalsIntersection( Date from1, Date to1, Date from2, Date to2 )
	{
		// Two inclusive ranges intersect when each starts no later than the other ends. For
		// example, days 1-5 and 5-9 share day 5.
		return ( from1 == null || to2 == null || compareDays( from1, to2 ) <= 0 )
			   && ( from2 == null || to1 == null || compareDays( from2, to1 ) <= 0 );
	}

	/**
	 * Дата из строки по шаблону SimpleDateFormat; null, если строка пуста или не подходит под шаблон.
	 */
	public static Date parseDate( String value, String pattern )
	{
		return parseDate( value, getDateFormat( pattern ) );
	}

	/**
	 * Дата из строки по шаблону, как {@link #parseDate(String, String)}, во временной зоне timeZone.
	 */
	public static Date parseDate( String value, String pattern, TimeZone timeZone )
	{
		DateFormat format = getDateFormat( pattern );
		// Set before parsing, so text without a zone is read in timeZone.
		format.setTimeZone( timeZone );
		return parseDate( value, format );
	}

	/**
	 * Дата из строки в формате format; null, если строка пуста или не подходит под формат.
	 */
	public static Date parseDate( String value, DateFormat format )
	{
		if( value == null || value.isBlank() )
		{
			return null;
		}
		try
		{
			// DateFormat.parse(String) ignores trailing text after a valid date, so
			// "01.02.2024xyz" still parses.
			return format.parse( value );
		}
		catch( ParseException e )
		{
			return null;
		}
	}

	/**
	 * Строгий (не исправляющий неверные даты) формат даты по шаблону SimpleDateFormat.
	 */
	public static DateFormat getDateFormat( String pattern )
	{
		SimpleDateFormat format = new SimpleDateFormat( pattern );
		// Non-lenient: 31.02.2024 fails instead of rolling over to 02.03.2024.
		format.setLenient( false );
		return format;
	}

	/**
	 * Начало периода по правилу шаблона: "currentDate" - дата date (или сегодня, если она не
	 * задана), сдвинутая на days дней.
	 */
	public static LocalDate getPeriodFrom( LocalDate date, String mode, int days )
	{
		if( "currentDate".equals( mode ) )
		{
			// days may be negative. Any mode other than "currentDate" throws.
			return ( date != null ? date : LocalDate.now() ).plusDays( days );
		}
		throw new IllegalArgumentException( "Unknown period start mode: " + mode );
	}

	/**
	 * Конец периода по правилу шаблона: "unlim" - без окончания (null), "currentDate" - дата from
	 * (начало периода), сдвинутая на days дней.
	 */
	public static LocalDate getPeriodTo( LocalDate from, String mode, int days )
	{
		if( "unlim".equals( mode ) )
		{
			return null;
		}
		if( "currentDate".equals( mode ) )
		{
			// The offset is counted from the start of the period, and from today only when from is
			// null.
			return ( from != null ? from : LocalDate.now() ).plusDays( days );
		}
		throw new IllegalArgumentException( "Unknown period end mode: " + mode );
	}
}
