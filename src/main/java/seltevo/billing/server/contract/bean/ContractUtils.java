package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.common.Utils;

/**
 * Утилиты для запросов по договору вместе с его субдоговорами.
 */
public class ContractUtils
{
	private final Connection con;

	/**
	 * Утилиты на соединении con.
	 */
	public ContractUtils( Connection con )
	{
		this.con = con;
	}

	/**
	 * Название договора или null, если договора нет.
	 */
	public String getContractTitle( int contractId )
		throws Exception
	{
		// A missing contract is absent from the returned map, so get yields null.
		return ContractDao.getContractTitles( con, List.of( contractId ) ).get( contractId );
	}

	/**
	 * Название договора, с withComment - и его комментарий ("название [комментарий]"), или
	 * defaultTitle, если договора нет.
	 */
	public String getContractTitle( int contractId, boolean withComment, String defaultTitle )
		throws BGException
	{
		Contract contract = ContractDao.getContract( con, contractId );
		if( contract == null )
		{
			return defaultTitle;
		}
		// The comment is appended only when it is not blank, e.g. title A-1 with comment office
		// gives "A-1 [office]".
		return withComment && Utils.notBlankString( contract.getComment() ) ? contract.getTitle() + " [" + contract.getComment() + "]" : contract.getTitle();
	}

	/**
	 * Название договора, с withComment - и его комментарий, или пустая строка, если договора нет.
	 */
	public String getContractTitle( int contractId, boolean withComment )
		throws BGException
	{
		return getContractTitle( contractId, withComment, "" );
	}

	/**
	 * Коды договоров через запятую для условия "cid IN (...)". members=2 - договор и его зависимые
	 * субдоговоры (sub_mode=0), баланс которых ведётся на нём; другое значение - только договор.
	 *
	 * @return коды договоров или null, если договора нет
	 */
	public static String getCidsStringForQuery( int contractId, int members, Connection con )
		throws SQLException
	{
		// With members=2, rows whose scid equals contractId and sub_mode=0 match even if contract
		// contractId itself does not exist. ORDER BY id keeps the list stable.
		String query = members == 2
			? "SELECT id FROM contract WHERE id=? OR ( scid=? AND sub_mode=0 ) ORDER BY id"
			: "SELECT id FROM contract WHERE id=?";

		List<Integer> ids = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			if( members == 2 )
			{
				ps.setInt( 2, contractId );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ids.add( rs.getInt( 1 ) );
				}
			}
		}
		// No rows gives null, and callers must handle it before building "cid IN (...)".
		return ids.isEmpty() ? null : Utils.toString( ids );
	}
}
