/*
 * Reads and writes Payment records in the contract_payment table over the JDBC connection passed
 * to the constructor. The search methods inline the contract ids into an SQL IN list, add each
 * matching row to the list of the given SearchResult and store the total of the summa column on
 * it. The overloads that take one contract id first turn it, with the members mode, into an id
 * list through ContractUtils. Saving binds Payment fields to the SET clause handed to the base
 * class's prepareStatement, and deletion copies rows into contract_payment_deleted before removing
 * them. zeroBalancePayment reads the balance through BalanceUtils and saves a covering payment
 * when it is negative.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.xml.ws.Holder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class PaymentDao
    extends AbstractIdDao<Payment>
{
    public PaymentDao( Connection con )
    {
        // The table name becomes tableName, used in every query here; the deletion code also
        // relies on a table named tableName plus "_deleted".
        super( con, "contract_payment" );
    }

    /**
     * Creates a SearchResult holding only the period and fills it through the contract-id
     * overload, so the caller gets both the rows and their total from one object.
     */
    public SearchResult<Payment> getPaymentList( int contractId, Period period, int members )
        throws SQLException
    {
        SearchResult<Payment> searchResult = new SearchResult<>( period, null );

        searchPaymentList( searchResult, contractId, members );
        return searchResult;
    }

    /**
     * Возвращает платежи по договору.
     *
     * @param searchResult результат поиска
     * @param contractId идентификатор договора, для которого нужно получить список
     * @param members как обрабатывать членов договора
     * @throws SQLException
     */
    public void searchPaymentList( SearchResult<Payment> searchResult, int contractId, int members )
        throws SQLException
    {
        // The id string built for contractId and members is parsed back into integers, so the
        // list-based overload, which runs the actual query, is reused.
        searchPaymentList( searchResult, Utils.toIntegerList(
            ContractUtils.getCidsStringForQuery( contractId, members, con ) ) );
    }

    /**
     * The sum is copied into totalSum only when a holder is given; passing null just skips it.
     * With an empty contractIds no query runs, and totalSum receives whatever sum the fresh
     * SearchResult starts with.
     */
    public List<Payment> getPaymentList( List<Integer> contractIds, Period period, Holder<BigDecimal> totalSum ) throws SQLException{
        final SearchResult<Payment> searchResult = new SearchResult<>();
        searchResult.setPeriod(period);
        searchPaymentList( searchResult, contractIds );
        if(totalSum != null)
            totalSum.value = searchResult.getSum();
        return searchResult.getList();
    }

    /**
     * Возвращает платежи по списку договоров.
     *
     * @param searchResult
     * @param contractIds
     * @throws SQLException
     */
    public void searchPaymentList( SearchResult<Payment> searchResult, List<Integer> contractIds )
        throws SQLException
    {
        Objects.requireNonNull( searchResult );
        Objects.requireNonNull( contractIds );
        // An empty IN () list is not valid SQL, so the method returns before building the query
        // and leaves searchResult untouched.
        if( contractIds.isEmpty() )
        {
            return;
        }
        Period period = searchResult.getPeriod();
        List<Payment> result = searchResult.getList();
        // The contract ids use no placeholders, so the dt condition from queryPeriod carries the
        // first parameters and psSetPeriod binds them from index 1; for the same period both must
        // produce the same number of placeholders.
        StringBuilder query = new StringBuilder( "SELECT * FROM " + tableName +
            " WHERE cid IN (" + Utils.toString( contractIds ) + ")" )
            .append( queryPeriod( period, "dt" ) )
            .append( " ORDER BY dt" );

        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            psSetPeriod( ps, 1, period );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Rows are added to the list taken from searchResult.getList(), and the sum is set
                // from the rows of this query only.
                BigDecimal sumL = BigDecimal.ZERO;
                while( rs.next() )
                {
                    sumL = sumL.add( rs.getBigDecimal( "summa" ) );
                    result.add( getFromRS( rs ) );
                }
                searchResult.setSum( sumL );
            }
        }
    }

    public void searchLastPaymentList( SearchResult<Payment> searchResult, int contractId, int members, int lastPayments )
            throws SQLException
    {
        searchLastPaymentList( searchResult, Utils.toIntegerList(
                ContractUtils.getCidsStringForQuery( contractId, members, con ) ), lastPayments );
    }

    public void searchLastPaymentList( SearchResult<Payment> searchResult, List<Integer> contractIds,
                                                              int lastPayments )
            throws SQLException
    {
        // Unlike searchPaymentList, a null searchResult or a null or empty contractIds returns
        // quietly instead of throwing.
        if (searchResult == null || contractIds == null || contractIds.isEmpty())
        {
            return;
        }
        List<Payment> result = searchResult.getList();
        // No period filter is applied here; rows are ordered newest first so that a LIMIT keeps
        // the latest payments.
        StringBuilder query = new StringBuilder( "SELECT * FROM " + tableName +
                " WHERE cid IN (" + Utils.toString( contractIds ) + ")" )
                .append( " ORDER BY dt DESC" );
        // A lastPayments of 0 or less adds no LIMIT and returns every payment; with 5 the query
        // ends in " LIMIT 5" and yields the five newest payments across all listed contracts
        // together, not five per contract.
        if (lastPayments > 0) {
            query.append(" LIMIT ").append(lastPayments);
        }

        try( PreparedStatement ps = con.prepareStatement( query.toString() );
             ResultSet rs = ps.executeQuery() )
        {
            // The total covers only the rows returned, so with a LIMIT it is the sum of the latest
            // payments, not of the contracts' whole history.
            BigDecimal sumL = BigDecimal.ZERO;
            while( rs.next() )
            {
                sumL = sumL.add( rs.getBigDecimal( "summa" ) );
                result.add( getFromRS( rs ) );
            }
            searchResult.setSum( sumL );
        }
    }

    /**
     * Parameters are bound in the same order as the columns in querySet; create_datetime takes
     * NOW() on the database side, needs no parameter and is set again on every call.
     */
    @Override
    protected void updateImpl( Payment payment )
        throws SQLException
    {
        Objects.requireNonNull( payment );

        String querySet = "dt=?, " +
            "cid=?, " +
            "pt=?, " +
            "uid=?, " +
            "summa=?, " +
            "comment=?, " +
            "data=?, " +
            "module_id=?, " +
            "transaction_id=?, " +

            "create_datetime=NOW()";

        try( PreparedStatement ps = prepareStatement( payment, querySet ) )
        {
            int index = 1;
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( payment.getDate() ) );
            ps.setInt( index++, payment.getContractId() );
            ps.setInt( index++, payment.getTypeId() );
            ps.setInt( index++, payment.getUserId() );
            ps.setBigDecimal( index++, payment.getSum() );
            ps.setString( index++, payment.getComment() );
            ps.setString( index++, payment.getData() );
            // The module id is nullable, so it goes through psSetInteger; setInt would fail when
            // unboxing a null Integer.
            psSetInteger( ps, index++, payment.getModuleId() );
            ps.setString( index++, payment.getTransactionId() );

            // Nine parameters have been bound, so index is 10 here and is passed on as the next
            // free parameter position together with the payment.
            executeUpdate( payment, index, ps );
        }
    }

    /**
     * Stores a null Integer as SQL NULL of type INTEGER and any other value with setInt.
     */
    private void psSetInteger( PreparedStatement ps, int index, Integer value )
        throws SQLException
    {
        if( value == null )
        {
            ps.setNull( index, Types.INTEGER );
        }
        else
        {
            ps.setInt( index, value );
        }
    }

    /**
     * Автоматически добавляет платеж доводящий баланс по договору до 0.00
     * @param date
     * @param contractId
     * @param paymentTypeId - тип платежа
     * @throws Exception
     */
    public void zeroBalancePayment(final Date date, final int contractId,  final int paymentTypeId )
            throws Exception
    {
        zeroBalancePayment( date, contractId, paymentTypeId,
                "Виртуальный платеж для обнуления баланса" );
    }

    /**
     * см zeroBalancePayment(final Date date, final int contractId,  final int paymentTypeId )
     * @param date
     * @param contractId
     * @param paymentComment comment to payment which will cover negative balance
     * @throws Exception
     */
    public void zeroBalancePayment(final Date date, final int contractId,  final int paymentTypeId, final String paymentComment )
            throws Exception
    {
        // With a null date nothing is read or saved and no exception is raised.
        if( date != null ){
            // The BalanceUtils instance works on the same connection and is closed when the block
            // ends.
            try( BalanceUtils balanceUtils = new BalanceUtils( con ) )
            {
                BigDecimal balance = balanceUtils.getBalance( date, contractId );
                // Only a negative balance leads to a payment: for a balance of -150.00 on the
                // date, a payment of 150.00 with user 0 and module 0 is saved, while 0.00 or any
                // positive balance leaves the data unchanged.
                if( balance.compareTo( BigDecimal.ZERO )<0 )
                {
                    BigDecimal delta = balance.abs();
                    update( new Payment()
                        .setTypeId( paymentTypeId )
                        .setContractId( contractId )
                        .setDate( date )
                        .setSum( delta )
                        .setComment( paymentComment )
                        .setUserId( 0 )
                        .setModuleId( 0 ) );
                    // updateBalance runs after the payment has been saved, so it runs with the new
                    // row present for this contract and date.
                    balanceUtils.updateBalance( date, contractId );
                }
            }
        }
    }

    public List<Payment> getPaymentsById( List<Integer> paymentIds ) throws SQLException
    {
        Objects.requireNonNull( paymentIds );
        // An empty id list returns a new empty list without a query; no ORDER BY is used, so rows
        // come back in the database's order.
        if( paymentIds.isEmpty() )
        {
            return new ArrayList<>();
        }
        String idList = Utils.toString( paymentIds );
        String query = "SELECT * FROM " + tableName + " WHERE id IN (" + idList + ")";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            try( ResultSet rs = ps.executeQuery() )
            {
                return getListFromRS( rs );
            }
        }
    }

    /**
     * The row is first copied with SELECT * into tableName_deleted, so that table must have the
     * same columns in the same order; only then does the base class delete it. For an id with no
     * row the copy inserts nothing.
     */
    @Override
    protected int deleteImpl( int id )
        throws SQLException
    {
        String query = "INSERT INTO " + tableName + "_deleted SELECT * FROM " + tableName +
            " WHERE id=" + id;
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.executeUpdate();
        }
        return super.deleteImpl( id );
    }

    /**
     * Does for many ids what deleteImpl does for one, as two statements, copy then delete, issued
     * directly rather than through the base class's deletion.
     */
    public void deletePaymentsById( List<Integer> paymentIds ) throws SQLException
    {
        Objects.requireNonNull( paymentIds );
        if( paymentIds.isEmpty() )
        {
            return;
        }
        String idList = Utils.toString( paymentIds );
        String query = "INSERT INTO " + tableName + "_deleted SELECT * FROM " + tableName +
            " WHERE id IN (" + idList + ")";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.executeUpdate();
        }

        query = "DELETE FROM " + tableName + " WHERE id IN (" + idList + ")";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.executeUpdate();
        }
    }

    /**
     * Column names map onto Payment fields, lm becoming the change time; module_id goes through
     * getInteger so SQL NULL stays null, while the other int columns read NULL as 0.
     */
    @Override
    protected Payment getFromRS( ResultSet rs )
        throws SQLException
    {
        return new Payment()
            .setId( rs.getInt( "id" ) )
            .setTypeId( rs.getInt( "pt" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setDate( rs.getDate( "dt" ) )
            .setSum( rs.getBigDecimal( "summa" ) )
            .setComment( rs.getString( "comment" ) )
            .setUserId( rs.getInt( "uid" ) )
            .setModuleId( getInteger( rs, "module_id" ) )
            .setTransactionId( rs.getString( "transaction_id" ) )
            .setTimeChange( rs.getTimestamp( "lm" ) )
            .setData( rs.getString( "data" ) );
    }

    /**
     * getInt gives 0 for SQL NULL, so wasNull is checked right after it to tell a stored 0 from a
     * missing value.
     */
    private Integer getInteger( ResultSet rs, String name )
        throws SQLException
    {
        int value = rs.getInt( name );
        return rs.wasNull() ? null : value;
    }
}
