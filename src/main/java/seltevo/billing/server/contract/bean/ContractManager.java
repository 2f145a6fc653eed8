package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;

/**
 * Сведения о договорах в целом.
 */
public class ContractManager
{
	private final Connection con;

	public ContractManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Число договоров каждой группы параметров: код группы - число договоров.
	 */
	public Map<Integer, Integer> getContractParameterGroupCountMap()
		throws SQLException
	{
		Map<Integer, Integer> result = new HashMap<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT pgid, COUNT(*) FROM contract GROUP BY pgid" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				// A NULL pgid reads as 0 through getInt, so such contracts are counted under key
				// 0.
				result.put( rs.getInt( 1 ), rs.getInt( 2 ) );
			}
		}
		return result;
	}

	/**
	 * Включает договор в группу groupId (бит группы в contract.gr) и обновляет его метки.
	 */
	public void addContractGroup( int contractId, int groupId )
		throws BGException
	{
		// OR with the bit is idempotent, so adding a group the contract already has changes
		// nothing.
		updateContractGroups( "UPDATE contract SET gr=gr|? WHERE id=?", contractId, groupId );
	}

	/**
	 * Исключает договор из группы groupId и обновляет его метки.
	 */
	public void deleteContractGroup( int contractId, int groupId )
		throws BGException
	{
		updateContractGroups( "UPDATE contract SET gr=gr&~? WHERE id=?", contractId, groupId );
	}

	private void updateContractGroups( String query, int contractId, int groupId )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			// The mask is 1 shifted by groupId, e.g. group 3 gives 8. The long shift uses only the
			// low six bits, so groupId must lie in 0..63.
			ps.setLong( 1, 1L << groupId );
			ps.setInt( 2, contractId );
			ps.executeUpdate();
			// Labels are synced on the same connection after the bit changes, even when no row had
			// that id.
			new ContractLabelDao( con ).syncLabelAndGroupContract( contractId );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * true, если у договора contractId на дату date есть услуга serviceId.
	 */
	public boolean checkContractService( int contractId, int serviceId, Date date )
		throws SQLException
	{
		return new ContractServiceDao( con ).getContractServiceSet( contractId, date ).contains( serviceId );
	}
}
