/*
 * Reads and writes the rows that link contracts to services (columns id, cid, sid, date1, date2,
 * comment) over the JDBC connection given to the constructor. Read methods build a query, bind
 * parameters in order with a running index, and map each row through getFromRS. Only the list by
 * contract and module also reads the service title. Period filters treat a null date2 as
 * open-ended. updateContractService inserts or updates by the bean's id and writes a generated id
 * back. The delete methods remove rows by id, by an id list, or by contract and module.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class ContractServiceDao
	extends AbstractDaoConstant
{
	public ContractServiceDao( Connection con )
	{
		super( con, "contract_service", 0 );
	}

	/** Возвращает id и названия услуг модуля, подключенных к договору */
	public List<IdTitle> getContractServiceTitles( int contractId, int moduleId )
		throws SQLException
	{
		List<IdTitle> result = new ArrayList<>();

		// DISTINCT collapses a service linked to the contract for several periods into one entry.
		// The service table limits results to the module and supplies the title used for sorting.
		final String query = "SELECT DISTINCT t1.sid, t2.title FROM " + tableName
			+ " AS t1, service AS t2  WHERE t1.cid=? AND t1.sid=t2.id AND t2.mid=? ORDER BY t2.title";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			ps.setInt( index++, contractId );
			ps.setInt( index++, moduleId );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
					result.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
			}
		}

		return result;
	}

	public List<ContractService> getContractServiceList( int contractId, int moduleId )
		throws SQLException
	{
		List<ContractService> result = new ArrayList<>();

		// The service title is selected as well, which is why rows are mapped with titleLoad true.
		// There is no date filter, so every period of each module service is returned.
		final String query = "SELECT " + tableName + ".*, service.title FROM " + tableName
			+ " INNER JOIN service ON " + tableName + ".sid=service.id "
			+ " WHERE cid=? AND service.mid=?";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			ps.setInt( index++, contractId );
			ps.setInt( index++, moduleId );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
					result.add( getFromRS( rs, true ) );
			}
		}

		return result;
	}

	/** Возвращает список услуг по контракту на дату */
	public List<ContractService> getContractServiceList( int contractId, Calendar date )
		throws SQLException
	{
		List<ContractService> result = new ArrayList<>();

		// A row matches when it starts on or before the date and either has no end or ends on or
		// after it, so both bounds are inclusive: a row running from day 1 to day 10 matches days
		// 1 through 10. If the bound date is SQL NULL, the first test is true and every row of the
		// contract is returned, ordered by start date.
		final String query = "SELECT * FROM " + tableName + " WHERE cid=? AND ( ? IS NULL OR ( (date1<=?) "
			+ "AND (date2 IS NULL OR date2>=?) ) ) ORDER BY date1";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			// One value fills all three date placeholders, and they must be bound in the order
			// they appear in the query.
			Date sqlDate = TimeUtils.convertCalendarToSqlDate( date );

			ps.setInt( index++, contractId );
			ps.setDate( index++, sqlDate );
			ps.setDate( index++, sqlDate );
			ps.setDate( index++, sqlDate );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
					result.add( getFromRS( rs, false ) );
			}
		}

		return result;
	}

	/** Возвращает список услуг по контракту на дату */
	public List<ContractService> getContractServiceList( int contractId, int moduleId, java.util.Date onDate )
		throws SQLException
	{
		List<ContractService> result = new ArrayList<>();

		// Uses the same date rule as the Calendar overload, further limited to services whose
		// module id matches. The joined title is not read, because rows are mapped with titleLoad
		// false, so serviceTitle stays empty.
		final String query = "SELECT * FROM " + tableName + " AS cs INNER JOIN service ON cs.sid=service.id "
				+ "WHERE cs.cid=? AND (? IS NULL OR ((cs.date1<=?) AND (cs.date2 IS NULL OR cs.date2>=?))) "
				+ "AND service.mid=? ORDER BY cs.date1";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate( onDate );

			ps.setInt( index++, contractId );
			ps.setDate( index++, sqlDate );
			ps.setDate( index++, sqlDate );
			ps.setDate( index++, sqlDate );
			ps.setInt( index++, moduleId );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
					result.add( getFromRS( rs, false ) );
			}
		}

		return result;
	}

	/** Возвращает множество id услуг по контракту на дату */
	public Set<Integer> getContractServiceSet( int contractId, java.util.Date onDate )
		throws SQLException
	{
		Set<Integer> result = new HashSet<>();
		// Delegates to the Calendar overload. The set keeps each service id once, even when
		// several rows of the same service match the date.
		getContractServiceList( contractId, TimeUtils.convertDateToCalendar( onDate ) ).forEach( cs -> {
			result.add( cs.getServiceId() );
		} );
		return result;
	}

	/**
	 * Возвращает сведения об услуге договора по ее id в услуге
	 * @param id id услуги в таблице услуг (ContractService.id)
	 * @return bean услуги или null, если услуга не найдена
	 * @throws SQLException
	 */
	public ContractService getContractServiceById( int id )
		throws SQLException
	{
		ContractService result = null;

		final String query = "SELECT * FROM " + tableName + " WHERE id=?";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );

			try( ResultSet rs = ps.executeQuery() )
			{
				// Only the first row is mapped. When no row matches, the result stays null.
				if( rs.next() )
					result = getFromRS( rs, false );
			}
		}

		return result;
	}

	/**
	 * Добавляет или изменяет сведения о связке Услуга-Договор
	 * @param contractService связка услуги с договором
	 * @throws SQLException
	 */
	public void updateContractService( ContractService contractService )
		throws SQLException
	{
		Objects.requireNonNull( contractService, "contractService must be not null" );

		// An id of zero or below means the bean has not been stored yet, so it is inserted; any
		// positive id updates that row.
		boolean update = contractService.getId() > 0;

		// Both statements use the SET column-list form, so one parameter order serves insert and
		// update, with the id appended last only for updates.
		final String query = ( update ? "UPDATE " : "INSERT INTO " ) + tableName
			+ " SET cid=?, sid=?, date1=?, date2=?, comment=?" + ( update ? " WHERE id=?" : "" );

		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setInt( index++, contractService.getContractId() );
			ps.setInt( index++, contractService.getServiceId() );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( contractService.getDateFrom() ) );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( contractService.getDateTo() ) );
			ps.setString( index++, contractService.getComment() );
			if( update )
				ps.setInt( index++, contractService.getId() );

			ps.executeUpdate();
			// After an insert the generated key is written back into the bean, so callers can use
			// contractService.getId() right after the call.
			if( !update )
				contractService.setId( ServerUtils.lastInsertId( ps ) );
		}
	}

	/**
	 * Удаляет связь Услуга-Договор по id в таблице услуг договора
	 * @param id связи в таблице ContractService (ContractService.id)
	 * @throws SQLException
	 */
	public void deleteContractService( int id )
		throws SQLException
	{
		final String query = "DELETE FROM " + tableName + " WHERE id=?";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	/**
	 * Удаляет связи Услуга-Договор, для договора и только указанного модуля
	 * @param contractId id договора
	 * @param moduleId id модуля
	 * @throws SQLException
	 */
	public void deleteContractService( int contractId, int moduleId )
		throws SQLException
	{
		List<Integer> idlist = new ArrayList<>();

		// Collects the link ids first and deletes them in a second statement. The test on csrv.cid
		// in WHERE drops services that have no link row for this contract, so only existing link
		// ids reach the list.
		String query = "SELECT csrv.id FROM service AS srv "
			+ " LEFT JOIN " + tableName + " AS csrv ON csrv.sid=srv.id "
			+ " WHERE srv.mid=? AND csrv.cid=?";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			ps.setInt( index++, moduleId );
			ps.setInt( index++, contractId );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
					idlist.add( rs.getInt( 1 ) );
			}
		}

		// When no link matches, no DELETE is issued.
		if( Utils.notEmptyCollection( idlist ) )
		{
			query = "DELETE FROM " + tableName + " WHERE id IN (" + Utils.toString( idlist ) + ")";

			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Удаляет связи Услуга-Договор по id в таблице услуг договора
	 * @param ids List id связей в таблице ContractService (ContractService.id)
	 * @throws SQLException
	 */
	public void deleteContractService( List<Integer> ids )
		throws SQLException
	{
		Objects.requireNonNull( ids, "ids must be not null" );
		// A null list fails fast with NullPointerException, and an empty list returns without
		// touching the database.
		if( Utils.isEmptyCollection( ids ) )
			return;

		final String query = "DELETE FROM " + tableName + " WHERE id IN (" + Utils.toString( ids ) + ")";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.executeUpdate();
		}
	}

	/**
	 * Maps the current row. The title column is read only when titleLoad is true, since only the
	 * query joined with service selects it; otherwise serviceTitle is set to an empty string.
	 */
	private ContractService getFromRS( ResultSet rs, boolean titleLoad )
		throws SQLException
	{
		return new ContractService() //
			.setId( rs.getInt( "id" ) ) //
			.setContractId( rs.getInt( "cid" ) ) //
			.setServiceId( rs.getInt( "sid" ) ) //
			.setDateFrom( rs.getDate( "date1" ) ) //
			.setDateTo( rs.getDate( "date2" ) ) //
			.setComment( rs.getString( "comment" ) ) //
			.setServiceTitle( titleLoad ? rs.getString( "title" ) : "" );
	}
	
	/**
	 * Возвращает список услуг контракта из указанных, действующих в периоде
	 * 
	 * @param contractId id договора
	 * @param serviceIds id услуг
	 * @param date1 начало периода
	 * @param date2 конец периода
	 * @return список услуг договора
	 * @throws SQLException
	 */
	public List<ContractService> getContractServiceList( int contractId, List<Integer> serviceIds
		, Calendar date1, Calendar date2 )
		throws SQLException
	{
		Objects.requireNonNull( serviceIds, "serviceIds must be not null" );

		List<ContractService> result = new ArrayList<>();
		// An empty id list returns an empty result without a query, since the IN clause would have
		// no values.
		if( Utils.isEmptyCollection( serviceIds ) )
			return result;

		// TO_DAYS compares whole days and ignores time of day. The first placeholder takes the
		// period start and the second the period end, so a row must start no later than the start
		// and end no earlier than the end. For example, a row for days 5 to 20 matches the period
		// 6 to 10 but not 1 to 10. A null date1 or date2 leaves that side open.
		final String query = "SELECT * FROM " + tableName + " WHERE cid=? AND sid IN (" + Utils.toString( serviceIds ) 
			+ ") AND (date1 IS NULL OR TO_DAYS(date1)<=TO_DAYS(?)) AND (date2 IS NULL OR TO_DAYS(date2)>=TO_DAYS(?))";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			ps.setInt( index++, contractId );
			ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date1 ) );
			ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date2 ) );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
					result.add( getFromRS( rs, false ) );
			}
		}

		return result;
	}
}
