/*
 * Reads and writes links between contracts and scripts in contract_script, each row carrying a
 * period and a comment. updateContractScript inserts or updates depending on the id, the three
 * readers map rows through getFromRS, and two methods delete links by row id or by script and
 * contracts. Every public method but getContractScriptList wraps SQLException in BGException; that
 * one throws the unchecked BGRuntimeException.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Скрипты договоров (таблица contract_script).
 */
public class ContractScriptManager
{
	private final Connection con;

	public ContractScriptManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Подключает скрипт к договору на период скрипта (без периода - бессрочно) или, если код больше
	 * 0, изменяет подключение.
	 */
	public void updateContractScript( ContractScript contractScript )
		throws BGException
	{
		Period period = contractScript.getPeriod();
		// An id above 0 means an existing row. Id 7 builds UPDATE ... WHERE id=? with 7 bound as
		// the sixth parameter, while id 0 or below builds an INSERT with five parameters and binds
		// no sixth.
		boolean update = contractScript.getId() > 0;
		String query = ( update ? "UPDATE" : "INSERT INTO" ) + " contract_script SET cid=?, script_id=?, date1=?, date2=?, comment=?"
					   + ( update ? " WHERE id=?" : "" );
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractScript.getContractId() );
			ps.setInt( 2, contractScript.getScriptId() );
			// Without a period both dates are stored as NULL, and a null comment is stored as an
			// empty string.
			ps.setDate( 3, period != null ? TimeUtils.convertDateToSqlDate( period.getDateFrom() ) : null );
			ps.setDate( 4, period != null ? TimeUtils.convertDateToSqlDate( period.getDateTo() ) : null );
			ps.setString( 5, contractScript.getComment() != null ? contractScript.getComment() : "" );
			if( update )
			{
				ps.setInt( 6, contractScript.getId() );
			}
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Скрипты договора по началу периода; ошибка БД - {@link BGRuntimeException}.
	 */
	public List<ContractScript> getContractScriptList( int contractId )
	{
		List<ContractScript> result = new ArrayList<>();
		// Rows with the same start date keep their id order, so the list order stays stable
		// between calls.
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract_script WHERE cid=? ORDER BY date1, id" ) )
		{
			ps.setInt( 1, contractId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getFromRS( rs ) );
				}
			}
		}
		catch( SQLException e )
		{
			// Unlike the other methods, this one throws an unchecked exception, so callers don't
			// declare it.
			throw new BGRuntimeException( e );
		}
		return result;
	}

	/**
	 * Подключение скрипта по коду или null.
	 */
	public ContractScript getContractScriptById( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract_script WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? getFromRS( rs ) : null;
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Первое подключение скрипта scriptId к договору или null.
	 */
	public ContractScript getContractScriptByScriptId( int contractId, int scriptId )
		throws BGException
	{
		// When a script is linked to the contract more than once, the link with the lowest id is
		// returned.
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract_script WHERE cid=? AND script_id=? ORDER BY id LIMIT 1" ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, scriptId );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? getFromRS( rs ) : null;
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Отключает скрипт scriptId от договоров contractIds (null в списке пропускается).
	 */
	public void deleteScript( int scriptId, List<Integer> contractIds )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_script WHERE script_id=? AND cid=?" ) )
		{
			// The script id is bound once and stays set while the contract id is rebound for each
			// execution; an empty list runs no deletes.
			ps.setInt( 1, scriptId );
			for( Integer contractId : contractIds )
			{
				if( contractId != null )
				{
					ps.setInt( 2, contractId );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Deletes one link by its row id; an unknown id changes no rows and raises no error.
	 */
	public void deleteContractScript( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_script WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private ContractScript getFromRS( ResultSet rs )
		throws SQLException
	{
		// Columns are read by name, so the SELECT * column order doesn't matter. A Period is
		// always built, even when date1 and date2 are NULL, while updateContractScript also
		// accepts a script with no period.
		return new ContractScript()
			.setId( rs.getInt( "id" ) )
			.setContractId( rs.getInt( "cid" ) )
			.setScriptId( rs.getInt( "script_id" ) )
			.setComment( rs.getString( "comment" ) )
			.setPeriod( new Period( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ), TimeUtils.convertSqlDateToDate( rs.getDate( "date2" ) ) ) );
	}
}
