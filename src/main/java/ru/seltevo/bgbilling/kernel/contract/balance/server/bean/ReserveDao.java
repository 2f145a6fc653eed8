package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Резервы средств договоров (таблица contract_reserve). Резерв действует с date1 до закрытия
 * (date_close) и уменьшает доступный баланс договора, на котором ведётся баланс: своего и его
 * зависимых субдоговоров.
 */
public class ReserveDao
    extends AbstractIdDao<Reserve>
{
    /**
     * Учитывать резервы в балансе договора.
     */
    public static boolean flagReserve = true;

    public ReserveDao( Connection con )
    {
        super( con, "contract_reserve" );
    }

    /**
     * Резервы, действовавшие в период (открытые до его конца и не закрытые до его начала), по дате
     * начала.
     *
     * @param members какие договоры учитывать, см. {@link ContractUtils#getCidsStringForQuery(int, int, Connection)}
     */
    public List<Reserve> getReserveList( int contractId, Period period, int members )
        throws SQLException
    {
        // No contracts gives an empty list. This avoids an "IN ()" clause.
        List<Integer> contractIds = Utils.toIntegerList( ContractUtils.getCidsStringForQuery( contractId, members, con ) );
        if( contractIds.isEmpty() )
        {
            return new ArrayList<>();
        }
        // The ids are inlined integers. Only the period bounds are bound below, in the order they
        // are appended.
        StringBuilder query = new StringBuilder( "SELECT * FROM " + tableName + " WHERE cid IN (" + Utils.toString( contractIds ) + ")" );
        // A null period or a null bound removes that side of the condition.
        if( period != null && period.getDateTo() != null )
        {
            // Bound to the start of the day after dateTo, so reserves opened at any time on day D
            // of dateTo are included.
            query.append( " AND date1<?" );
        }
        if( period != null && period.getDateFrom() != null )
        {
            // Bound to the start of the dateFrom day, so a reserve closed during that day still
            // counts.
            query.append( " AND ( date_close IS NULL OR date_close>=? )" );
        }
        query.append( " ORDER BY date1" );
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            int index = 1;
            // Must mirror the append order above: dateTo first, then dateFrom.
            if( period != null && period.getDateTo() != null )
            {
                ps.setTimestamp( index++, Timestamp.valueOf( period.getLocalDateTo().plusDays( 1 ).atStartOfDay() ) );
            }
            if( period != null && period.getDateFrom() != null )
            {
                ps.setTimestamp( index++, Timestamp.valueOf( period.getLocalDateFrom().atStartOfDay() ) );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                return getListFromRS( rs );
            }
        }
    }

    /**
     * Закрывает действующий резерв текущим временем.
     *
     * @return true - резерв был действующим и закрыт
     */
    public boolean closeReserve( int reserveId )
        throws SQLException
    {
        // Only an open reserve is closed, using the database clock. A second call matches no row
        // and returns false.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET date_close=NOW() WHERE id=? AND date_close IS NULL" ) )
        {
            ps.setInt( 1, reserveId );
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Пересчёт суммы резервов договора после изменения его резервов: сумма действующих сейчас
     * резервов договора и его зависимых субдоговоров.
     */
    public BigDecimal recalculationSumReserve( int contractId )
        throws SQLException
    {
        // Computed on each call from current rows, not stored.
        return getReserveSum( contractId );
    }

    /**
     * Есть ли резервы типа reserveTypeId.
     */
    public boolean isUseReserveType( int reserveTypeId )
        throws SQLException
    {
        // Any reserve of the type counts, whether open or closed.
        return get( "type_id=?", reserveTypeId ) != null;
    }

    /**
     * Сумма резервов, действующих сейчас, по договору и его зависимым субдоговорам.
     */
    public BigDecimal getReserveSum( int contractId )
        throws SQLException
    {
        // Uses the JVM clock, while closeReserve stamps dateClose with the database NOW().
        return getReserveSumByDate( contractId, Timestamp.valueOf( LocalDateTime.now() ) );
    }

    /**
     * Баланс summa договора на конец даты за вычетом резервов, действующих в этот момент (при
     * выключенном учёте резервов - summa). Для зависимого субдоговора берутся резервы
     * супердоговора, на котором ведётся его баланс.
     */
    public BigDecimal getBalanceWithReserve( Contract contract, BigDecimal summa, LocalDate date )
        throws SQLException
    {
        // A static switch shared by all instances and threads.
        if( !flagReserve )
        {
            return summa;
        }
        // For a dependent subcontract, reserves are taken from its supercontract, on which its
        // balance is kept.
        int contractId = contract.isDependSub() ? contract.getSuperContractId() : contract.getId();
        // LocalTime.MAX is the last nanosecond of the date. A reserve opened that day counts, and
        // one closed that day does not.
        return summa.subtract( getReserveSumByDate( contractId, Timestamp.valueOf( date.atTime( LocalTime.MAX ) ) ) );
    }

    /**
     * Сумма резервов договора и его зависимых субдоговоров, действующих в момент time.
     */
    public BigDecimal getReserveSumByDate( int contractId, Date time )
        throws SQLException
    {
        // Covers the contract and its direct subcontracts with sub_mode 0 only. Subcontracts of
        // those subcontracts are not included.
        String query = "SELECT SUM(summa) FROM contract_reserve"
            + " WHERE cid IN ( SELECT id FROM contract WHERE id=? OR ( scid=? AND sub_mode=0 ) )"
            + " AND date1<=? AND ( date_close IS NULL OR date_close>? )";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // time must not be null. Only its milliseconds are used.
            Timestamp timestamp = new Timestamp( time.getTime() );
            // contractId fills both the contract itself and the supercontract match in the
            // subquery.
            ps.setInt( 1, contractId );
            ps.setInt( 2, contractId );
            ps.setTimestamp( 3, timestamp );
            ps.setTimestamp( 4, timestamp );
            try( ResultSet rs = ps.executeQuery() )
            {
                // SUM over no active reserves yields NULL, which becomes zero.
                BigDecimal result = rs.next() ? rs.getBigDecimal( 1 ) : null;
                return result != null ? result : BigDecimal.ZERO;
            }
        }
    }

    @Override
    protected void updateImpl( Reserve reserve )
        throws SQLException
    {
        // reserve.getPeriod() must be non-null. Its dateTo is stored as date2.
        try( PreparedStatement ps = prepareStatement( reserve, "cid=?, type_id=?, summa=?, date1=?, date2=?, comment=?" ) )
        {
            int index = 1;
            ps.setInt( index++, reserve.getContractId() );
            ps.setInt( index++, reserve.getTypeId() );
            ps.setBigDecimal( index++, reserve.getSum() );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( reserve.getPeriod().getDateFrom() ) );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( reserve.getPeriod().getDateTo() ) );
            ps.setString( index++, reserve.getComment() );
            executeUpdate( reserve, index, ps );
        }
    }

    @Override
    protected Reserve getFromRS( ResultSet rs )
        throws SQLException
    {
        Reserve reserve = new Reserve();
        reserve.setId( rs.getInt( "id" ) );
        reserve.setContractId( rs.getInt( "cid" ) );
        reserve.setTypeId( rs.getInt( "type_id" ) );
        reserve.setSum( rs.getBigDecimal( "summa" ) );
        // date2 is read back into the period, but the activity checks in this class never use it.
        reserve.setPeriod( new Period( rs.getTimestamp( "date1" ), rs.getTimestamp( "date2" ) ) );
        // This is null for a reserve that is still active.
        reserve.setDateClose( rs.getTimestamp( "date_close" ) );
        reserve.setComment( rs.getString( "comment" ) );
        return reserve;
    }
}
