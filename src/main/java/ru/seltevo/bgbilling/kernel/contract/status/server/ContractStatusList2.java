/*
 * Keeps a contract's status periods as an immutable list ordered by start time. The public
 * constructor turns ContractStatus beans into millisecond bounds through TimeUtils and drops
 * periods that ended before the given day. remove and update copy the list, change the copy and
 * wrap it in a new instance, so the original stays as it was.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.TimeUtils;

/**
 * Периоды статусов договора для работы договора в памяти сервера: неизменяемый список по началу
 * периода; изменение даёт новый список. Время - в миллисекундах, конец включительно, 0 - граница
 * не задана.
 */
public class ContractStatusList2
{
	/**
	 * Период статуса (contract_status.id).
	 */
	public static class StatusItem
	{
		public final int id;
		public final long timeFrom;
		public final long timeTo;
		public final int status;

		public StatusItem( int id, long timeFrom, long timeTo, int status )
		{
			this.id = id;
			this.timeFrom = timeFrom;
			this.timeTo = timeTo;
			this.status = status;
		}
	}

	public final List<StatusItem> items;

	private ContractStatusList2( List<StatusItem> items )
	{
		// Sorts the passed list in place before copying it, so that list must be mutable; the
		// public constructor, remove and update each pass a fresh ArrayList.
		items.sort( Comparator.comparingLong( item -> item.timeFrom ) );
		// List.copyOf gives an unmodifiable snapshot, which lets one instance be shared while
		// remove and update return new ones.
		this.items = List.copyOf( items );
	}

	/**
	 * Периоды статусов, кроме закончившихся до дня date.
	 */
	public ContractStatusList2( List<ContractStatus> statusList, Calendar date )
	{
		this( items( statusList, date ) );
	}

	private static List<StatusItem> items( List<ContractStatus> statusList, Calendar date )
	{
		// Works on a clone, so the caller's Calendar is not handed to the TimeUtils conversions.
		Calendar calendar = (Calendar)date.clone();
		long start = TimeUtils.convertDateToMillisFrom( calendar, date.getTime() );
		List<StatusItem> result = new ArrayList<>();
		for( ContractStatus status : statusList )
		{
			long timeTo = TimeUtils.convertDateToMillisTo( calendar, status.getDateTo() );
			// Keeps a period that has no end (timeTo 0) or whose end is not before the start of
			// the day. A period that ended the day before date has timeTo below start and is
			// dropped.
			if( timeTo == 0 || timeTo >= start )
			{
				result.add( new StatusItem( status.getId(), TimeUtils.convertDateToMillisFrom( calendar, status.getDateFrom() ), timeTo,
											status.getStatus() ) );
			}
		}
		return result;
	}

	/**
	 * Список без периода id.
	 */
	public ContractStatusList2 remove( int id, long timeFrom, long timeTo, int status )
	{
		List<StatusItem> result = new ArrayList<>( items );
		result.removeIf( item -> item.id == id );
		return new ContractStatusList2( result );
	}

	/**
	 * Список с периодом id, изменённым или добавленным.
	 */
	public ContractStatusList2 update( int id, long timeFrom, long timeTo, int status )
	{
		List<StatusItem> result = new ArrayList<>( items );
		// Removing before adding makes update a replace-or-add, so this id appears exactly once in
		// the result.
		result.removeIf( item -> item.id == id );
		result.add( new StatusItem( id, timeFrom, timeTo, status ) );
		return new ContractStatusList2( result );
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for( StatusItem item : items )
		{
			// One line per period, in start order, in the form "id: status from - to".
			result.append( item.id ).append( ": " ).append( item.status ).append( " " ).append( item.timeFrom ).append( " - " ).append( item.timeTo ).append( '\n' );
		}
		return result.toString();
	}
}
