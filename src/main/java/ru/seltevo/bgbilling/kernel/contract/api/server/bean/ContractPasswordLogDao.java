package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Журнал смены паролей договоров (contract_password_log): кто и когда сменил пароль, без самого
 * пароля.
 */
public class ContractPasswordLogDao
	extends AbstractDaoConstant
{
	/** Поля сортировки журнала и их столбцы. */
	private static final Map<String, String> SORT_COLUMNS = Map.of( "datetime", "dt", "contractId", "cid", "userId", "uid" );

	public ContractPasswordLogDao( Connection con )
	{
		super( con );
	}

	public void addContractPasswordLogItem( ContractPasswordLogItem item )
		throws SQLException
	{
		// Only the time, contract and user are stored, never the password.
		String query = "INSERT INTO contract_password_log (dt, cid, uid) VALUES (?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setTimestamp( 1, TimeUtils.convertDateToTimestamp( item.getDatetime() ) );
			ps.setInt( 2, item.getContractId() );
			ps.setInt( 3, item.getUserId() );
			ps.executeUpdate();
		}
	}

	/**
	 * Заполняет searchResult страницей записей журнала договора в порядке ключей сортировки
	 * searchResult ("datetime", "contractId", "userId", каждый с необязательным " desc"; прочие
	 * пропускаются), по умолчанию - по времени.
	 */
	public void searchContractPasswordLogItemByContractId( SearchResult<ContractPasswordLogItem> searchResult, int contractId )
		throws SQLException
	{
		Page page = searchResult.getPage();
		// SQL_CALC_FOUND_ROWS makes MySQL count every matching row, ignoring LIMIT.
		// ServerUtils.foundRows must read that count on the same connection before any other
		// query.
		String query = "SELECT SQL_CALC_FOUND_ROWS dt, cid, uid FROM contract_password_log WHERE cid=?"
					   + getOrder( searchResult.getSort() ) + Page.toSqlLimit( page );
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					// Rows are appended to the list already in searchResult, which is not cleared
					// here.
					searchResult.getList().add( new ContractPasswordLogItem()
						.setDatetime( rs.getTimestamp( "dt" ) )
						.setContractId( rs.getInt( "cid" ) )
						.setUserId( rs.getInt( "uid" ) ) );
				}
			}
		}

		Page.setRecordCount( page, ServerUtils.foundRows( con ) );
	}

	/**
	 * Порядок по ключам сортировки ({@link #getSQLOrder(String[], Map)}), без них - по времени.
	 */
	private String getOrder( String[] sort )
	{
		String order = getSQLOrder( sort, SORT_COLUMNS );
		// When no sort key maps to a column, rows are ordered by time.
		return order.isEmpty() ? " ORDER BY dt" : order;
	}
}
