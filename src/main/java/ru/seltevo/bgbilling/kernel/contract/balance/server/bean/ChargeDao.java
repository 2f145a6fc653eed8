/*
 * Reads and writes contract charge rows. Both list methods go through getList, which resolves the
 * contract set through ContractUtils, joins the type table to tell charges from paybacks by its
 * payback column, and totals sums while reading. getSum applies the same filters inside SQL over a
 * half-open date range. updateImpl and getFromRS map Charge fields to the columns dt, cid, pt,
 * uid, summa and comment and back, with lm read as the change time.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Расходы договоров (таблица contract_charge). Расход, тип которого помечен как возврат
 * (contract_charge_types.payback=1), - возврат.
 */
public class ChargeDao
    extends AbstractIdDao<Charge>
{
    public ChargeDao( Connection con )
    {
        // The table name goes to the base class as tableName; getSum names contract_charge
        // directly instead.
        super( con, "contract_charge" );
    }

    /**
     * Расходы (не возвраты) за период.
     *
     * @param typeId тип расхода; 0 и меньше - все типы
     * @param members какие договоры учитывать, см. {@link ContractUtils#getCidsStringForQuery(int, int, Connection)}
     */
    public SearchResult<Charge> getChargeList( int contractId, int typeId, Period period, int members )
        throws SQLException
    {
        return getList( contractId, typeId, period, members, false );
    }

    /**
     * Возвраты за период, см. {@link #getChargeList(int, int, Period, int)}.
     */
    public SearchResult<Charge> getPaybackList( int contractId, int typeId, Period period, int members )
        throws SQLException
    {
        return getList( contractId, typeId, period, members, true );
    }

    /**
     * Расходы или возвраты за период по дням включительно, по дате; сумма результата - их сумма.
     */
    private SearchResult<Charge> getList( int contractId, int typeId, Period period, int members, boolean payback )
        throws SQLException
    {
        // The result keeps the requested period and starts at sum zero, so an empty contract set
        // or no matching rows still returns a total of 0.
        SearchResult<Charge> result = new SearchResult<>( period, null );
        result.setSum( BigDecimal.ZERO );
        List<Integer> contractIds = Utils.toIntegerList( ContractUtils.getCidsStringForQuery( contractId, members, con ) );
        // No contracts resolved: return at once, because an empty IN () list is not valid SQL.
        if( contractIds.isEmpty() )
        {
            return result;
        }

        // Contract ids are inlined as integers, while payback, type and period are bound. The type
        // condition exists only for typeId>0, so later indexes shift: with typeId=5, payback is 1,
        // type 2 and the period starts at 3.
        String query = "SELECT c.* FROM " + tableName + " AS c"
            + " INNER JOIN contract_charge_types AS t ON t.id=c.pt"
            + " WHERE c.cid IN (" + Utils.toString( contractIds ) + ") AND t.payback=?"
            + ( typeId > 0 ? " AND c.pt=?" : "" )
            + queryPeriod( period, "c.dt" )
            + " ORDER BY c.dt";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setBoolean( index++, payback );
            if( typeId > 0 )
            {
                ps.setInt( index++, typeId );
            }
            // Starts at whatever index follows the optional type, in the same order queryPeriod
            // appended its conditions.
            psSetPeriod( ps, index, period );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Charge charge = getFromRS( rs );
                    result.getList().add( charge );
                    // Running total in date order: rows of 100.00 and 25.50 leave the sum at
                    // 125.50.
                    result.setSum( result.getSum().add( charge.getSum() ) );
                }
            }
        }
        return result;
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

        // One placeholder per contract: three ids give ",?,?,?", and substring(1) drops the
        // leading comma to give "?,?,?". dt>= and dt< make dateFrom inclusive and dateTo
        // exclusive.
        String query = "SELECT SUM(c.summa) FROM contract_charge AS c"
            + " INNER JOIN contract_charge_types AS t ON t.id=c.pt"
            + " WHERE c.cid IN (" + ",?".repeat( contractIds.size() ).substring( 1 ) + ")"
            + " AND c.dt>=? AND c.dt<? AND t.payback=?"
            + ( typeId > 0 ? " AND c.pt=?" : "" );

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            // Binding must follow the SQL text: the ids first, then the two dates, payback and
            // finally the optional type.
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
                // SUM over no rows returns one row holding NULL, which becomes zero here.
                BigDecimal result = rs.next() ? rs.getBigDecimal( 1 ) : null;
                return result != null ? result : BigDecimal.ZERO;
            }
        }
    }

    @Override
    protected void updateImpl( Charge charge )
        throws SQLException
    {
        // The bind order below must match this column list; executeUpdate receives the index after
        // the six columns, the next free parameter position.
        try( PreparedStatement ps = prepareStatement( charge, "dt=?, cid=?, pt=?, uid=?, summa=?, comment=?" ) )
        {
            int index = 1;
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( charge.getDate() ) );
            ps.setInt( index++, charge.getContractId() );
            ps.setInt( index++, charge.getTypeId() );
            ps.setInt( index++, charge.getUserId() );
            ps.setBigDecimal( index++, charge.getSum() );
            ps.setString( index++, charge.getComment() );
            executeUpdate( charge, index, ps );
        }
    }

    @Override
    protected Charge getFromRS( ResultSet rs )
        throws SQLException
    {
        return new Charge()
            .setId( rs.getInt( "id" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setTypeId( rs.getInt( "pt" ) )
            .setDate( rs.getDate( "dt" ) )
            .setSum( rs.getBigDecimal( "summa" ) )
            .setComment( rs.getString( "comment" ) )
            .setUserId( rs.getInt( "uid" ) )
            .setTimeChange( rs.getTimestamp( "lm" ) );
    }
}
