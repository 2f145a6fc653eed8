package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Расходы договоров (таблица contract_charge). Расход, тип которого помечен как возврат
 * (contract_charge_types.payback=1), - возврат.
 */
public class ChargeDao
{
    private final Connection con;

    public ChargeDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Сумма расходов (payback=false) или возвратов (payback=true) за период от dateFrom включительно
     * до dateTo не включительно.
     *
     * @param typeId тип расхода; 0 и меньше - все типы
     * @param members какие договоры учитывать, см. {@link ContractUtils#getCidsStringForQuery(int, int, Connection)}
     */
    public BigDecimal getSum( int contractId, Date dateFrom, Date dateTo, int typeId, int members, boolean payback )
        throws SQLException
    {
        List<Integer> contractIds = Utils.toIntegerList( ContractUtils.getCidsStringForQuery( contractId, members, con ) );
        if( contractIds.isEmpty() )
        {
            return BigDecimal.ZERO;
        }

        String query = "SELECT SUM(c.summa) FROM contract_charge AS c"
            + " INNER JOIN contract_charge_types AS t ON t.id=c.pt"
            + " WHERE c.cid IN (" + ",?".repeat( contractIds.size() ).substring( 1 ) + ")"
            + " AND c.dt>=? AND c.dt<? AND t.payback=?"
            + ( typeId > 0 ? " AND c.pt=?" : "" );

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            for( int id : contractIds )
            {
                ps.setInt( index++, id );
            }
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateFrom ) );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateTo ) );
            ps.setBoolean( index++, payback );
            if( typeId > 0 )
            {
                ps.setInt( index++, typeId );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                BigDecimal result = rs.next() ? rs.getBigDecimal( 1 ) : null;
                return result != null ? result : BigDecimal.ZERO;
            }
        }
    }
}
