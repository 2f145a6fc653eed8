package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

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
	 * Подключает скрипт к договору на период скрипта (без периода - бессрочно).
	 */
	public void updateContractScript( ContractScript contractScript )
		throws SQLException
	{
		Period period = contractScript.getPeriod();
		String query = "INSERT INTO contract_script SET cid=?, script_id=?, date1=?, date2=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractScript.getContractId() );
			ps.setInt( 2, contractScript.getScriptId() );
			ps.setDate( 3, period != null ? TimeUtils.convertDateToSqlDate( period.getDateFrom() ) : null );
			ps.setDate( 4, period != null ? TimeUtils.convertDateToSqlDate( period.getDateTo() ) : null );
			ps.executeUpdate();
		}
	}
}
