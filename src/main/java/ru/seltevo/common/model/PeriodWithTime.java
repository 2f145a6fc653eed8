/*
 * Keeps both bounds with time of day: LocalDateTime bounds are converted through TimeUtils into
 * timestamps held in the inherited Date fields, and are read back the same way.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlTransient;

import java.time.LocalDateTime;
import java.util.Date;

import ru.seltevo.common.TimeUtils;

/**
 * Период, границы которого заданы с точностью до времени.
 */
public class PeriodWithTime
	extends Period
{
	public PeriodWithTime()
	{
	}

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

	/**
	 * Excluded from XML so the end of the period is not sent a second time as a LocalDateTime
	 * property.
	 */
	@XmlTransient
	public LocalDateTime getLocalDateTimeTo()
	{
		return TimeUtils.convertDateToLocalDateTime( getDateTo() );
	}

	public void setLocalDateTimeTo( LocalDateTime dateTo )
	{
		setDateTo( TimeUtils.convertLocalDateTimeToTimestamp( dateTo ) );
	}
}
