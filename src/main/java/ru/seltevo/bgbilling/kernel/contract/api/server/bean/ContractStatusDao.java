package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusModifiedEvent;
import ru.seltevo.common.TimeUtils;

/**
 * Статусы договоров по периодам (contract_status) и журнал их установки (contract_status_log).
 * Периоды статусов одного договора не пересекаются; статус, действующий сегодня, хранится в
 * contract.status.
 */
public class ContractStatusDao
{
	private final Connection con;

	public ContractStatusDao( Connection con )
	{
		this.con = con;
	}

	/**
	 * Устанавливает договору статус на период status.dateFrom - status.dateTo (dateTo null -
	 * бессрочно, dateFrom null - с сегодняшнего дня). Периоды прежних статусов, попавшие в этот
	 * период, обрезаются или удаляются; установка пишется в журнал от имени userId. Статус,
	 * действующий сегодня, записывается в договор. При processEvent после фиксации публикуются
	 * события изменения периодов статусов, смены текущего статуса и изменения договора.
	 */
	public void changeStatus( ContractStatus status, int userId, boolean processEvent )
		throws SQLException
	{
		int contractId = status.getContractId();
		LocalDate from = status.getDateFrom() != null ? TimeUtils.convertDateToLocalDate( status.getDateFrom() ) : LocalDate.now();
		LocalDate to = status.getDateTo() != null ? TimeUtils.convertDateToLocalDate( status.getDateTo() ) : null;
		// Snapshot taken before any change, only when events are needed. Date 0 filters out no
		// period by end date. publishStatusEvents compares this snapshot with the state after the
		// change.
		List<ContractStatus> before = processEvent ? getStatusList( contractId, new Date( 0 ) ) : null;

		// Clearing the range first keeps a contract's periods non-overlapping, so the inserted
		// period fills the gap exactly.
		cutPeriods( contractId, from, to );

		insertPeriod( contractId, status.getStatus(), from, to, status.getComment() );

		// The log stores the requested period, with from already defaulted to today.
		String query = "INSERT INTO contract_status_log (cid, status, date1, date2, comment, uid, dt) VALUES (?, ?, ?, ?, ?, ?, NOW())";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, status.getStatus() );
			ps.setDate( 3, TimeUtils.convertLocalDateToSqlDate( from ) );
			ps.setDate( 4, TimeUtils.convertLocalDateToSqlDate( to ) );
			ps.setString( 5, status.getComment() );
			ps.setInt( 6, userId );
			ps.executeUpdate();
		}

		// Runs after the insert so that a new period starting today or earlier is seen as current.
		updateContractStatus( contractId );

		if( processEvent )
		{
			// before is non-null here, since it was read under the same processEvent flag.
			publishStatusEvents( contractId, userId, before );
			EventProcessor.getInstance().publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
		}
	}

	/**
	 * Устанавливает договору статус с публикацией событий, см.
	 * {@link #changeStatus(ContractStatus, int, boolean)}.
	 */
	public void changeStatus( ContractStatus status, int userId )
		throws SQLException
	{
		changeStatus( status, userId, true );
	}

	/**
	 * Публикует после фиксации каждое изменение периодов статусов договора относительно before и,
	 * если сменился статус, действующий сегодня, - новый текущий статус.
	 */
	private void publishStatusEvents( int contractId, int userId, List<ContractStatus> before )
		throws SQLException
	{
		EventProcessor processor = EventProcessor.getInstance();
		List<ContractStatus> after = getStatusList( contractId, new Date( 0 ) );
		Map<Integer, ContractStatus> added = new HashMap<>();
		after.forEach( s -> added.put( s.getId(), s ) );
		for( ContractStatus old : before )
		{
			ContractStatus updated = added.remove( old.getId() );
			// A period counts as changed when it is gone or its status or either date differs. A
			// comment-only change publishes nothing.
			if( updated == null || updated.getStatus() != old.getStatus() || !Objects.equals( updated.getDateFrom(), old.getDateFrom() )
				|| !Objects.equals( updated.getDateTo(), old.getDateTo() ) )
			{
				processor.publishAfterCommit( new ContractStatusModifiedEvent( contractId, userId, old, updated ) );
			}
		}
		// What is left in added are periods with new ids: the inserted period and any split-off
		// tail.
		added.values().forEach( s -> processor.publishAfterCommit( new ContractStatusModifiedEvent( contractId, userId, null, s ) ) );

		ContractStatus previous = current( before );
		ContractStatus current = current( after );
		// The topic event fires only when today's status code changes. If no status applies today
		// after the change, nothing is published.
		if( current != null && (previous == null || previous.getStatus() != current.getStatus()) )
		{
			processor.publishAfterCommit( new ContractStatusChangedTopicEvent( userId, current ) );
		}
	}

	/**
	 * Период из statuses, действующий сегодня, или null.
	 */
	private static ContractStatus current( List<ContractStatus> statuses )
	{
		Date today = TimeUtils.convertLocalDateToSqlDate( LocalDate.now() );
		// Every period gets date1 on insert, so getDateFrom() is non-null. Since periods do not
		// overlap, at most one matches.
		return statuses.stream().filter( s -> !s.getDateFrom().after( today ) && (s.getDateTo() == null || !s.getDateTo().before( today )) )
			.findFirst().orElse( null );
	}

	/**
	 * Освобождает период from - to (to null - бессрочно) в статусах договора: периоды внутри него
	 * удаляются, пересекающие его обрезаются, а охватывающий его с обеих сторон делится на два.
	 */
	private void cutPeriods( int contractId, LocalDate from, LocalDate to )
		throws SQLException
	{
		List<Object[]> periods = new ArrayList<>();
		// Selects only periods that reach from and, when to is set, start no later than to, which
		// are exactly those overlapping the new range. object_id=0 limits the query to the
		// contract's own statuses.
		String query = "SELECT id, status, date1, date2, comment FROM contract_status WHERE cid=? AND object_id=0"
					   + " AND (date2 IS NULL OR date2>=?)" + (to != null ? " AND date1<=?" : "");
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setDate( 2, TimeUtils.convertLocalDateToSqlDate( from ) );
			if( to != null )
			{
				ps.setDate( 3, TimeUtils.convertLocalDateToSqlDate( to ) );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					java.sql.Date date2 = rs.getDate( 4 );
					periods.add( new Object[] { rs.getInt( 1 ), rs.getInt( 2 ), rs.getDate( 3 ).toLocalDate(),
												date2 != null ? date2.toLocalDate() : null, rs.getString( 5 ) } );
				}
			}
		}

		for( Object[] period : periods )
		{
			int id = (Integer)period[0];
			LocalDate date1 = (LocalDate)period[2];
			LocalDate date2 = (LocalDate)period[3];

			boolean startsBefore = date1.isBefore( from );
			// With to null the new period is open-ended, so no old period can end after it.
			boolean endsAfter = to != null && (date2 == null || date2.isAfter( to ));

			// Example: old period D-10 to open, new period D to D+5. A tail D+6 to open is
			// inserted with the old status and comment, and the old row becomes D-10 to D-1.
			if( startsBefore && endsAfter )
			{
				// хвост после нового периода - отдельной записью
				insertPeriod( contractId, (Integer)period[1], to.plusDays( 1 ), date2, (String)period[4] );
				updatePeriod( id, date1, from.minusDays( 1 ) );
			}
			else if( startsBefore )
			{
				updatePeriod( id, date1, from.minusDays( 1 ) );
			}
			else if( endsAfter )
			{
				updatePeriod( id, to.plusDays( 1 ), date2 );
			}
			else
			{
				// The old period lies wholly inside the new one.
				try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_status WHERE id=?" ) )
				{
					ps.setInt( 1, id );
					ps.executeUpdate();
				}
			}
		}
	}

	/**
	 * Удаляет периоды статусов объекта objectId договора (object_id; 0 - статусы самого договора).
	 */
	public void deleteContractObjectStatus( int contractId, int objectId )
		throws SQLException
	{
		// Removes every period of the object regardless of dates. contract.status is not
		// recalculated here.
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_status WHERE cid=? AND object_id=?" ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, objectId );
			ps.executeUpdate();
		}
	}

	private void insertPeriod( int contractId, int status, LocalDate date1, LocalDate date2, String comment )
		throws SQLException
	{
		String query = "INSERT INTO contract_status (cid, status, date1, date2, comment) VALUES (?, ?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, status );
			ps.setDate( 3, TimeUtils.convertLocalDateToSqlDate( date1 ) );
			ps.setDate( 4, TimeUtils.convertLocalDateToSqlDate( date2 ) );
			ps.setString( 5, comment );
			ps.executeUpdate();
		}
	}

	private void updatePeriod( int id, LocalDate date1, LocalDate date2 )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract_status SET date1=?, date2=? WHERE id=?" ) )
		{
			ps.setDate( 1, TimeUtils.convertLocalDateToSqlDate( date1 ) );
			ps.setDate( 2, TimeUtils.convertLocalDateToSqlDate( date2 ) );
			ps.setInt( 3, id );
			ps.executeUpdate();
		}
	}

	/**
	 * Записывает в договор статус, действующий сегодня, и дату начала его периода; если сегодня
	 * статуса нет, договор не меняется.
	 */
	private void updateContractStatus( int contractId )
		throws SQLException
	{
		Integer current = null;
		java.sql.Date currentFrom = null;
		String query = "SELECT status, date1 FROM contract_status WHERE cid=? AND object_id=0 AND date1<=CURDATE()"
					   + " AND (date2 IS NULL OR date2>=CURDATE())";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			try( ResultSet rs = ps.executeQuery() )
			{
				// Only the first row is used; non-overlapping periods give at most one.
				if( rs.next() )
				{
					current = rs.getInt( 1 );
					currentFrom = rs.getDate( 2 );
				}
			}
		}

		// With no status today the contract keeps its previous status and status_date.
		if( current != null )
		{
			try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET status=?, status_date=? WHERE id=?" ) )
			{
				ps.setInt( 1, current );
				ps.setDate( 2, currentFrom );
				ps.setInt( 3, contractId );
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Справочник статусов договоров (contract_status_list) по кодам.
	 */
	public List<Status> getStatusTypes()
		throws SQLException
	{
		List<Status> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM contract_status_list ORDER BY id" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				Status status = new Status();
				status.setId( rs.getInt( 1 ) );
				status.setTitle( rs.getString( 2 ) );
				result.add( status );
			}
		}
		return result;
	}

	/**
	 * Периоды статусов договора, не закончившиеся до даты date, по началу.
	 */
	public List<ContractStatus> getStatusList( int contractId, Date date )
		throws SQLException
	{
		// A contract with no periods gets an empty list, never null.
		return getContractStatusListMap( contractId, date ).getOrDefault( contractId, new ArrayList<>() );
	}

	/**
	 * Периоды статусов каждого договора, не закончившиеся до даты date, по началу.
	 */
	public Map<Integer, List<ContractStatus>> getContractStatusListMap( Date date )
		throws SQLException
	{
		// Keys are contract codes. The 0 passed here disables the cid filter.
		return getContractStatusListMap( 0, date );
	}

	/**
	 * Периоды статусов договора contractId (0 - всех договоров), не закончившиеся до даты date.
	 */
	private Map<Integer, List<ContractStatus>> getContractStatusListMap( int contractId, Date date )
		throws SQLException
	{
		Map<Integer, List<ContractStatus>> result = new HashMap<>();
		String query = "SELECT id, cid, status, date1, date2, comment FROM contract_status WHERE object_id=0 AND (date2 IS NULL OR date2>=?)"
					   + ( contractId > 0 ? " AND cid=?" : "" ) + " ORDER BY cid, date1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setDate( 1, TimeUtils.convertDateToSqlDate( date ) );
			// Any contractId of 0 or below drops the cid filter and returns all contracts.
			if( contractId > 0 )
			{
				ps.setInt( 2, contractId );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ContractStatus status = new ContractStatus().setContractId( rs.getInt( "cid" ) ).setStatus( rs.getInt( "status" ) )
																.setDateFrom( rs.getDate( "date1" ) ).setDateTo( rs.getDate( "date2" ) )
																.setComment( rs.getString( "comment" ) );
					status.setId( rs.getInt( "id" ) );
					result.computeIfAbsent( status.getContractId(), k -> new ArrayList<>() ).add( status );
				}
			}
		}
		return result;
	}
}
