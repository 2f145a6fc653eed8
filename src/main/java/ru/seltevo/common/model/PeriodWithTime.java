package ru.seltevo.common.model;

import java.time.LocalDateTime;
import java.util.Date;

import ru.seltevo.common.TimeUtils;

/**
 * Период, границы которого заданы с точностью до времени.
 */
public class PeriodWithTime
	extends Period
{
	public PeriodWithTime( Date dateFrom, Date dateTo )
	{
		super( dateFrom, dateTo );
	}

	public PeriodWithTime( LocalDateTime dateFrom, LocalDateTime dateTo )
	{
		super( TimeUtils.convertLocalDateTimeToTimestamp( dateFrom ), TimeUtils.convertLocalDateTimeToTimestamp( dateTo ) );
	}

	public LocalDateTime getLocalDateTimeFrom()
	{
		return TimeUtils.convertDateToLocalDateTime( getDateFrom() );
	}

	public LocalDateTime getLocalDateTimeTo()
	{
		return TimeUtils.convertDateToLocalDateTime( getDateTo() );
	}
}
