package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;

/**
 * Резервы средств договоров (таблица contract_reserve). Резерв действует с date1 до закрытия
 * (date_close) и уменьшает доступный баланс договора, на котором ведётся баланс: своего и его
 * зависимых субдоговоров.
 */
public class ReserveDao
{
    /**
     * Учитывать резервы в балансе договора.
     */
    public static boolean flagReserve = true;

    private final Connection con;

    public ReserveDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Сумма резервов, действующих сейчас, по договору и его зависимым субдоговорам.
     */
    public BigDecimal getReserveSum( int contractId )
        throws SQLException
    {
        return getReserveSum( contractId, Timestamp.valueOf( LocalDateTime.now() ) );
    }

    /**
     * Баланс summa договора на конец даты за вычетом резервов, действующих в этот момент (при
     * выключенном учёте резервов - summa). Для зависимого субдоговора берутся резервы
     * супердоговора, на котором ведётся его баланс.
     */
    public BigDecimal getBalanceWithReserve( Contract contract, BigDecimal summa, LocalDate date )
        throws SQLException
    {
        if( !flagReserve )
        {
            return summa;
        }
        int contractId = contract.isDependSub() ? contract.getSuperContractId() : contract.getId();
        return summa.subtract( getReserveSum( contractId, Timestamp.valueOf( date.atTime( LocalTime.MAX ) ) ) );
    }

    private BigDecimal getReserveSum( int contractId, Timestamp time )
        throws SQLException
    {
        String query = "SELECT SUM(summa) FROM contract_reserve"
            + " WHERE cid IN ( SELECT id FROM contract WHERE id=? OR ( scid=? AND sub_mode=0 ) )"
            + " AND date1<=? AND ( date_close IS NULL OR date_close>? )";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, contractId );
            ps.setTimestamp( 3, time );
            ps.setTimestamp( 4, time );
            try( ResultSet rs = ps.executeQuery() )
            {
                BigDecimal result = rs.next() ? rs.getBigDecimal( 1 ) : null;
                return result != null ? result : BigDecimal.ZERO;
            }
        }
    }
}
