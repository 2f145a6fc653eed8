/*
 * Reads and keeps per-contract monthly billing data in three tables: per-service charges in
 * contract_account, their itemised lines in contract_account_detail, and monthly balance rows in
 * contract_balance. In contract_balance, summa1 to summa4 hold incoming saldo, payments, accounts
 * and charges, and the closing balance is summa1 + summa2 - summa3 - summa4. setBalanceAccount
 * rebuilds a month's summa3 from contract_account, inserts the balance row when it is missing, and
 * then runs transitBalanceToLastExist so each later month's summa1 equals the previous month's
 * closing balance. Most operations have two forms: one that opens and closes its own statements,
 * and one that takes statements from the public get...PS factories so a caller can reuse them and
 * must close them. Balance reads fall back to the latest earlier month when the requested month
 * has no row, and for the current calendar month they may include a reserve sum from ReserveDao.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.server.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstarctDaoConstant;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Every statement is prepared on the connection given to the constructor, and nothing here
 * commits, rolls back or closes that connection, so transaction boundaries stay with the caller.
 */
public class BalanceDao extends AbstarctDaoConstant {

    /**
     * Table names spliced into SQL built at runtime; other queries write the same names inline.
     */
    private static final String TABLE_CONTRACT_ACCOUNT = "contract_account";
    private static final String TABLE_CONTRACT_ACCOUNT_DETAIL = "contract_account_detail";

    /**
     * Supplied by the caller and used only to prepare statements.
     */
    private final Connection con;

    private ReserveDao reserveDao;

    public BalanceDao(final Connection con) {
        this.con = con;
    }

    private ReserveDao getReservDao() {
        return Optional.ofNullable( reserveDao ).orElse( reserveDao = new ReserveDao( con ) );
    }

    /**
     * Adds to one service's monthly charge: the upsert inserts a row or, on a duplicate key,
     * increments the stored summa, so the amount is bound twice (parameters 1 and 6). Amounts with
     * more than five decimal places are rejected, not rounded, unlike the list form of
     * setContractAccount. contract_balance is not changed here.
     */
    public void addContractAccount(int contractId, int yy, int mm, int serviceId, BigDecimal account) throws SQLException {
        if ( account.scale() > 5 ) {
            throw new IllegalArgumentException( "Only 5 scaled values!" );
        }

        final String query = "INSERT INTO contract_account SET summa=?, cid=?, sid=?, yy=?, mm=? ON DUPLICATE KEY UPDATE summa=summa+?";
        try( final PreparedStatement ps = con.prepareStatement( query ) ) {
            int index = 1;
            ps.setBigDecimal( index++, account );
            ps.setInt( index++, contractId );
            ps.setInt( index++, serviceId );
            ps.setInt( index++, yy );
            ps.setInt( index++, mm );
            ps.setBigDecimal( index++, account );
            ps.executeUpdate();
        }
    }

    /**
     * Five parameters in order: amount, two contract ids, year, month. Binding the same id twice
     * makes the OR match a single row. The caller must close the returned statement.
     */
    public PreparedStatement getAddBalanceAccountPS() throws SQLException {
        final String query = "UPDATE contract_balance SET summa3=summa3+? WHERE (cid=? OR cid=?) AND yy=? AND mm=?";
        return con.prepareStatement( query );
    }

    /**
     * Opens its own update statement for one call and closes it afterwards.
     */
    public void addBalanceAccount( final int contractId, final int superContractId, final int year, final int month, final BigDecimal account )
            throws SQLException {
        try( PreparedStatement addBalanceAccountPS = getAddBalanceAccountPS() ) {
            addBalanceAccount( contractId, superContractId, year, month, account, addBalanceAccountPS );
        }
    }

    /**
     * Increments summa3 of the month's balance row for the contract and, when superContractId > 0,
     * of the super contract as well. The amount may have at most two decimal places, because
     * summa3 is compared with sums rounded to two places. If fewer rows than expected were
     * updated, the month is rebuilt with setBalanceAccount. That method overwrites summa3 with a
     * total recomputed from contract_account instead of adding to it.
     */
    public void addBalanceAccount( final int contractId, final int superContractId, final int year, final int month, final BigDecimal account,
            PreparedStatement addBalanceAccountPS ) throws SQLException {
        if ( account.scale() > 2 ) {
            throw new IllegalArgumentException( "Scale must be <=2!" );
        }
        int index = 1;
        addBalanceAccountPS.setBigDecimal( index++, account );
        addBalanceAccountPS.setInt( index++, contractId );

        // Rows the update must touch: 2 for a contract plus its super contract, 1 for a standalone
        // contract.
        int needUpdateCount;
        if ( superContractId > 0 ) {
            addBalanceAccountPS.setInt( index++, superContractId );
            needUpdateCount = 2;
        } else {
            // Without a super contract the second placeholder repeats contractId, so the OR
            // matches the same single row.
            addBalanceAccountPS.setInt( index++, contractId );
            needUpdateCount = 1;
        }

        addBalanceAccountPS.setInt( index++, year );
        addBalanceAccountPS.setInt( index++, month );
        // Example: contractId 10, no super contract, and no balance row yet for the month. The
        // update returns 0, which is not 1, so the row is created and filled by setBalanceAccount.
        if ( addBalanceAccountPS.executeUpdate() != needUpdateCount ) {
            setBalanceAccount( contractId, superContractId, year, month );
        } else {
            // When the increment applied cleanly, only the top contract's later months are
            // re-chained here. The super contract is chosen because its balance is the one that
            // carries sub-contract totals.
            if ( superContractId > 0 ) {
                transitBalanceToLastExist( superContractId, year, month );
            } else {
                transitBalanceToLastExist( contractId, year, month );
            }
        }
    }

    /**
     * Parameters: new summa3, year, month, contract id.
     */
    public PreparedStatement getUpdateBalanceAccountPS() throws SQLException {
        final String query = "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?";
        return con.prepareStatement( query );
    }

    /**
     * Parameters: year, month, contract id, incoming saldo for summa1, and summa3.
     */
    public PreparedStatement getInsertBalanceAccountPS() throws SQLException {
        final String query = "INSERT INTO contract_balance (yy, mm, cid, summa1, summa3) VALUES (?, ?, ?, ?, ?)";
        return con.prepareStatement( query );
    }

    /**
     * Opens the four statements the full form needs, runs it once and closes them.
     */
    public BigDecimal setBalanceAccount( int contractId, int superContractId, int year, int month ) throws SQLException {
        try( final PreparedStatement balanceAccountPS = getBalanceAccountPS();
                final PreparedStatement updateBalanceAccountPS = getUpdateBalanceAccountPS();
                final PreparedStatement insertBalanceAccountPS = getInsertBalanceAccountPS();
                final PreparedStatement incomingSaldoPS = getIncomingSaldoPS() ) {
            return setBalanceAccount( contractId, superContractId, year, month, balanceAccountPS, updateBalanceAccountPS, insertBalanceAccountPS,
                    incomingSaldoPS );
        }
    }

    /**
     * Recomputes the month's accounts sum for a contract and stores it as summa3, then returns it.
     * The total comes from getBalanceAccount, so it covers the contract and its sub-contracts with
     * sub_mode 0. An existing row is overwritten; a missing row is inserted with an incoming
     * saldo. A super contract is then recomputed too, otherwise the later months of this contract
     * are re-chained.
     */
    public BigDecimal setBalanceAccount( int contractId, int superContractId, int year, int month, final PreparedStatement balanceAccountPS,
            final PreparedStatement updateBalanceAccountPS, final PreparedStatement insertBalanceAccountPS,
            final PreparedStatement incomingSaldoPS ) throws SQLException {

        // The value is replaced, not added, so repeating the call with the same contract_account
        // rows gives the same result.
        final BigDecimal account = getBalanceAccount( contractId, year, month, balanceAccountPS );

        // Сначала пробуем обновить запись баланса; если ни одна строка не обновлена, её нужно добавить.
        int index = 1;
        updateBalanceAccountPS.setBigDecimal( index++, account );
        updateBalanceAccountPS.setInt( index++, year );
        updateBalanceAccountPS.setInt( index++, month );
        updateBalanceAccountPS.setInt( index, contractId );
        if ( updateBalanceAccountPS.executeUpdate() == 0 ) {
            // A new row for a sub-contract starts with zero incoming saldo. A top-level contract
            // carries over the closing balance of its latest earlier month.
            final BigDecimal incomingSaldo = superContractId > 0 ? BigDecimal.ZERO : getIncomingSaldo( contractId, year, month, incomingSaldoPS );

            int index2 = 1;
            insertBalanceAccountPS.setInt( index2++, year );
            insertBalanceAccountPS.setInt( index2++, month );
            insertBalanceAccountPS.setInt( index2++, contractId );
            insertBalanceAccountPS.setBigDecimal( index2++, incomingSaldo );
            insertBalanceAccountPS.setBigDecimal( index2, account );
            insertBalanceAccountPS.executeUpdate();
        }

        // The recursive call passes -1 as superContractId, so the recursion stops one level up,
        // and the super contract takes the transit branch. It goes through the four-argument form,
        // which prepares fresh statements instead of reusing the ones passed in.
        if ( superContractId > 0 ) {
            setBalanceAccount( superContractId, -1, year, month );
        } else {
            transitBalanceToLastExist( contractId, year, month );
        }
        return account;
    }

    /**
     * Parameters: year, month, contract id, and the same id again as scid. The LEFT JOIN keeps
     * matching contracts that have no charges in the month; SUM skips their NULL summa. Each
     * charge is rounded to two places before summing, so the total keeps the two-place scale that
     * summa3 uses.
     */
    public PreparedStatement getBalanceAccountPS() throws SQLException {
        final String query = "SELECT SUM(ROUND(contract_account.summa, 2)) " //
                + "FROM contract " //
                + "LEFT JOIN contract_account ON contract_account.cid=contract.id AND contract_account.yy=? AND contract_account.mm=? " //
                + "WHERE contract.id=? OR (contract.scid=? AND contract.sub_mode=0)";
        return con.prepareStatement( query );
    }

    /**
     * Binds the contract id both as the contract itself and as the super contract of sub_mode 0
     * children.
     */
    private BigDecimal getBalanceAccount( int contractId, int year, int month, PreparedStatement balanceAccountPS ) throws SQLException {
        int index = 1;
        balanceAccountPS.setInt( index++, year );
        balanceAccountPS.setInt( index++, month );
        balanceAccountPS.setInt( index++, contractId );
        balanceAccountPS.setInt( index, contractId );
        try( final ResultSet rs = balanceAccountPS.executeQuery() ) {
            final BigDecimal result;
            if ( rs.next() ) {
                result = rs.getBigDecimal( 1 );
                // SUM returns NULL when no contract row matched or no charge exists, and that case
                // becomes zero here.
                return result != null ? result : BigDecimal.ZERO;
            }
            return BigDecimal.ZERO;
        }
    }

    /**
     * Closing balance of the latest row whose month index yy*12 + mm is at or before the bound, so
     * gaps in the monthly rows are skipped.
     */
    public PreparedStatement getIncomingSaldoPS() throws SQLException {
        final String query = "SELECT summa1 + summa2 - summa3 - summa4 " //
                + "FROM contract_balance " //
                + "WHERE cid=? AND (yy*12 + mm)<=? " //
                + "ORDER BY (yy*12 + mm) DESC LIMIT 1";
        return con.prepareStatement( query );
    }

    /**
     * Opens and closes its own saldo statement for a single lookup.
     */
    public BigDecimal getIncomingSaldo( final int contractId, int year, int month ) throws SQLException {
        try( final PreparedStatement incomingSaldoPS = getIncomingSaldoPS() ) {
            return getIncomingSaldo( contractId, year, month, incomingSaldoPS );
        }
    }

    /**
     * Returns the closing balance of the latest row before the given month, so the result can
     * serve as that month's incoming saldo. The result is zero when no earlier row exists.
     */
    public BigDecimal getIncomingSaldo( final int contractId, int year, int month, final PreparedStatement incomingSaldoPS ) throws SQLException {
        // An IllegalArgumentException is thrown only when both year and month are non-positive; a
        // non-positive value in just one of them passes through.
        if ( year <= 0 && month <= 0 ) {
            throw new IllegalArgumentException();
        }
        BigDecimal result = BigDecimal.ZERO;

        // Steps back one month. For example, year 5 month 1 becomes month 0, which wraps to year 4
        // month 12, giving the month index 4*12+12 = 60.
        month--;
        if ( month <= 0 ) {
            year--;
            month = 12;
        }

        int index = 1;
        incomingSaldoPS.setInt( index++, contractId );
        incomingSaldoPS.setInt( index, year * 12 + month );
        try( final ResultSet rs = incomingSaldoPS.executeQuery() ) {
            if ( rs.next() ) {
                result = rs.getBigDecimal( 1 );
            }
        }
        return result;
    }

    /**
     * Parameters: contract id, year, month, and year again. This selects the starting month and
     * every later row in chronological order. Column 4 is the month's net movement, payments minus
     * accounts minus charges.
     */
    private PreparedStatement getSelectTransitBalanceToLastExistPS() throws SQLException {
        final String query = "SELECT yy, mm, summa1, (summa2 - summa3 - summa4) " //
                + "FROM contract_balance " //
                + "WHERE cid=? AND ( (yy=? AND mm>=?) OR yy>? ) " //
                + "ORDER BY yy, mm";
        return con.prepareStatement( query );
    }

    private PreparedStatement getUpdateTransitBalanceToLastExistPS() throws SQLException {
        final String query = "UPDATE contract_balance SET summa1=? WHERE cid=? AND yy=? AND mm=?";
        return con.prepareStatement( query );
    }

    /**
     * Opens and closes the select and update statements around one re-chaining pass.
     */
    private void transitBalanceToLastExist( final int contractId, final int year, final int month ) throws SQLException {
        try( final PreparedStatement selectTransitBalanceToLastExistPS = getSelectTransitBalanceToLastExistPS();
                final PreparedStatement updateTransitBalanceToLastExistPS = getUpdateTransitBalanceToLastExistPS() ) {
            transitBalanceToLastExist( contractId, year, month, selectTransitBalanceToLastExistPS, updateTransitBalanceToLastExistPS );
        }
    }

    /**
     * Walks the contract's balance rows from the given month onward. The first row found is taken
     * as it stands, and its closing balance seeds a running total. Every later row gets summa1 set
     * to that total before its own net movement is added. Example: the first row has summa1 100
     * and net -30, giving 70. The next row's summa1 becomes 70, and with net +10 the total is 80.
     * The row after that gets summa1 80.
     */
    private void transitBalanceToLastExist( final int contractId, final int year, final int month,
            final PreparedStatement selectTransitBalanceToLastExistPS, final PreparedStatement updateTransitBalanceToLastExistPS )
            throws SQLException {
        int index = 1;
        selectTransitBalanceToLastExistPS.setInt( index++, contractId );
        selectTransitBalanceToLastExistPS.setInt( index++, year );
        selectTransitBalanceToLastExistPS.setInt( index++, month );
        selectTransitBalanceToLastExistPS.setInt( index, year );
        // The contract id stays the same for every update, so it is bound once, before the loop.
        updateTransitBalanceToLastExistPS.setInt( 2, contractId );
        try( final ResultSet rs = selectTransitBalanceToLastExistPS.executeQuery() ) {
            BigDecimal incomingSaldo = null;
            while( rs.next() ) {
                // A null total means the current row is the first one found. Its own summa1 is
                // never rewritten, even when it is a later month because the requested month has
                // no row.
                if ( incomingSaldo != null ) {
                    updateTransitBalanceToLastExistPS.setBigDecimal( 1, incomingSaldo );
                    int index2 = 3;
                    updateTransitBalanceToLastExistPS.setInt( index2++, rs.getInt( 1 ) );
                    updateTransitBalanceToLastExistPS.setInt( index2, rs.getInt( 2 ) );
                    updateTransitBalanceToLastExistPS.executeUpdate();
                    incomingSaldo = incomingSaldo.add( rs.getBigDecimal( 4 ) );
                } else {
                    incomingSaldo = rs.getBigDecimal( 3 ).add( rs.getBigDecimal( 4 ) );
                }
            }
        }
    }

    /**
     * Parameters: contract id, year, month. This reads all four sums of one exact month.
     */
    public PreparedStatement getContractBalanceCurrentMonthPS() throws SQLException {
        final String query = "SELECT summa1, summa2, summa3, summa4 FROM contract_balance WHERE cid=? AND yy=? AND mm=?";
        return con.prepareStatement( query );
    }

    /**
     * Parameters: contract id, year, month. This returns the latest row at or before that month,
     * with its own yy and mm.
     */
    public PreparedStatement getContractBalanceLastPS() throws SQLException {
        final String query = "SELECT summa1, summa2, summa3, summa4, yy, mm " //
                + "FROM contract_balance " //
                + "WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) " //
                + "ORDER BY yy DESC, mm DESC LIMIT 1";
        return con.prepareStatement( query );
    }

    /**
     * Opens and closes both lookup statements for a single read.
     */
    public ContractBalance getContractBalance( final int contractId, final int yy, final int mm ) throws SQLException {
        try( PreparedStatement ps1 = getContractBalanceCurrentMonthPS();
                PreparedStatement ps2 = getContractBalanceLastPS() ) {
            return getContractBalance( contractId, yy, mm, ps1, ps2 );
        }
    }

    /**
     * Fills a ContractBalance for the month in three steps: the exact row if it exists, otherwise
     * the latest earlier row, otherwise all zeros. The fallback reports the year and month of the
     * row it actually found, which can be earlier than the one requested.
     */
    public ContractBalance getContractBalance( final int contractId, final int yy, final int mm, final PreparedStatement ps1, final PreparedStatement ps2 )
            throws SQLException {
        final ContractBalance result = new ContractBalance();
        int index = 1;
        ps1.setInt( index++, contractId );
        ps1.setInt( index++, yy );
        ps1.setInt( index, mm );
        try( final ResultSet rs = ps1.executeQuery() ) {
            if ( rs.next() ) {
                result.setIncomingSaldo( rs.getBigDecimal( 1 ) );
                result.setPayments( rs.getBigDecimal( 2 ) );
                result.setAccounts( rs.getBigDecimal( 3 ) );
                result.setCharges( rs.getBigDecimal( 4 ) );
                result.setYear( yy );
                result.setMonth( mm );
            } else {

                int index2 = 1;
                ps2.setInt( index2++, contractId );
                ps2.setInt( index2++, yy );
                ps2.setInt( index2, mm );
                try( final ResultSet rs2 = ps2.executeQuery() ) {
                    if ( rs2.next() ) {
                        result.setIncomingSaldo( rs2.getBigDecimal( 1 ) );
                        result.setPayments( rs2.getBigDecimal( 2 ) );
                        result.setAccounts( rs2.getBigDecimal( 3 ) );
                        result.setCharges( rs2.getBigDecimal( 4 ) );
                        result.setYear( rs2.getInt( 5 ) );
                        result.setMonth( rs2.getInt( 6 ) );
                    } else {
                        // A contract with no balance rows up to this month gets zeros labelled
                        // with the requested month.
                        result.setIncomingSaldo( BigDecimal.ZERO );
                        result.setPayments( BigDecimal.ZERO );
                        result.setAccounts( BigDecimal.ZERO );
                        result.setCharges( BigDecimal.ZERO );
                        result.setYear( yy );
                        result.setMonth( mm );
                    }
                }
            }
        }

        // The reserve is filled in only when the flag is set and the requested month is the
        // current calendar month. Calendar months are zero-based, hence the +1. Unlike getBalance,
        // the reserve is stored separately and not subtracted from the sums.
        if ( ReserveDao.flagReserve ) {
            final Calendar cal = Calendar.getInstance();
            if ( cal.get( Calendar.YEAR ) == yy && cal.get( Calendar.MONTH ) + 1 == mm ) {
                result.setReserve( getReservDao().getReserveSum( contractId ) );
            }
        }
        return result;
    }

    /**
     * Returns the balance rows of a contract for every month between the period's start and end
     * months inclusive, in chronological order. An id below 1 gives an empty list. SQL errors are
     * logged instead of thrown, so a failure also yields an empty or partial list.
     */
    public List<ContractBalance> getContractBalanceList( int contractId, Period period ) {
        final List<ContractBalance> list = new ArrayList<>();
        if ( contractId < 1 ) {
            return list;
        }

        Calendar d1 = null;
        Calendar d2 = null;

        // A null period or a missing bound falls back to the current date, so a null period
        // returns only the current month.
        final Calendar d0 = new GregorianCalendar();
        if ( period != null ) {
            d1 = period.getDateFromCalendar();
            d2 = period.getDateToCalendar();
        }

        if ( d1 == null ) {
            d1 = (Calendar) d0.clone();
        }
        if ( d2 == null ) {
            d2 = (Calendar) d0.clone();
        }

        int index = 1;
        final int y1 = d1.get( Calendar.YEAR );
        final int y2 = d2.get( Calendar.YEAR );
        final int m1 = d1.get( Calendar.MONTH ) + 1;
        final int m2 = d2.get( Calendar.MONTH ) + 1;

        // The four OR branches cover: years strictly between the bounds; the first year from m1
        // on, when the years differ; the last year up to m2, when they differ; and a single year
        // between m1 and m2. Example: y1 5, m1 11, y2 6, m2 2 selects months 11 and 12 of year 5
        // and months 1 and 2 of year 6.
        final String query = "SELECT mm, yy, summa1, summa2, summa3, summa4 " //
                + "FROM contract_balance " //
                + "WHERE cid=?  AND ( ( yy>? AND yy<? ) OR ( yy=? AND yy<>? AND mm>=? ) OR ( yy<>? AND yy=? AND mm<=? ) OR ( yy=? AND yy=? AND mm>=? AND mm<=? ) ) "
                + "ORDER BY yy, mm";
        try( final PreparedStatement ps = con.prepareStatement( query ) ) {
            // The thirteen parameters follow the branch order of the WHERE clause, so y1 and y2
            // are bound several times.
            ps.setInt( index++, contractId );
            ps.setInt( index++, y1 );
            ps.setInt( index++, y2 );
            ps.setInt( index++, y1 );
            ps.setInt( index++, y2 );
            ps.setInt( index++, m1 );
            ps.setInt( index++, y1 );
            ps.setInt( index++, y2 );
            ps.setInt( index++, m2 );
            ps.setInt( index++, y1 );
            ps.setInt( index++, y2 );
            ps.setInt( index++, m1 );
            ps.setInt( index, m2 );
            try( final ResultSet rs = ps.executeQuery() ) {
                ContractBalance balance;
                while( rs.next() ) {
                    balance = new ContractBalance();
                    balance.setIncomingSaldo( rs.getBigDecimal( "summa1" ) );
                    balance.setPayments( rs.getBigDecimal( "summa2" ) );
                    balance.setAccounts( rs.getBigDecimal( "summa3" ) );
                    balance.setCharges( rs.getBigDecimal( "summa4" ) );
                    balance.setYear( rs.getInt( "yy" ) );
                    balance.setMonth( rs.getInt( "mm" ) );
                    list.add( balance );
                }
            }
        } catch( SQLException ex ) {
            logError( ex );
        }
        return list;
    }

    /**
     * Parameters: contract id, year, month. This reads the closing balance of that exact month.
     */
    public PreparedStatement getBalancePS1() throws SQLException {
        final String query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND yy=? AND mm=?";
        return con.prepareStatement( query );
    }

    /**
     * Parameters: contract id, year, month. This returns the closing balance of the latest row at
     * or before that month.
     */
    public PreparedStatement getBalancePS2() throws SQLException {
        final String query = "SELECT summa1 + summa2 - summa3 - summa4 " //
                + "FROM contract_balance " //
                + "WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) " //
                + "ORDER BY yy DESC, mm DESC LIMIT 1";
        return con.prepareStatement( query );
    }

    /**
     * Opens and closes both balance statements for a single read.
     */
    public BigDecimal getBalance( final int contractId, int year, int month ) throws SQLException {

        try( final PreparedStatement balancePS1 = getBalancePS1();
                final PreparedStatement balancePS2 = getBalancePS2() ) {
            return getBalance( contractId, year, month, balancePS1, balancePS2 );
        }
    }

    /**
     * Returns the closing balance of the month. If that month has no row, the latest earlier row's
     * value is used, and zero if the contract has no row up to that month.
     */
    public BigDecimal getBalance( int contractId, int year, int month, PreparedStatement balancePS1, PreparedStatement balancePS2 ) throws SQLException {
        final BigDecimal result;
        int index = 1;
        balancePS1.setInt( index++, contractId );
        balancePS1.setInt( index++, year );
        balancePS1.setInt( index, month );
        try( final ResultSet rs = balancePS1.executeQuery() ) {
            if ( rs.next() ) {
                result = rs.getBigDecimal( 1 );
            } else {
                int index2 = 1;
                balancePS2.setInt( index2++, contractId );
                balancePS2.setInt( index2++, year );
                balancePS2.setInt( index2, month );
                try( final ResultSet rs2 = balancePS2.executeQuery() ) {
                    if ( rs2.next() ) {
                        result = rs2.getBigDecimal( 1 );
                    } else {
                        result = BigDecimal.ZERO;
                    }
                }
            }
        }

        // For the current calendar month, with the reserve flag on, the reserve sum is subtracted.
        // A balance of 500 with a reserve of 120 is returned as 380. Other months come back
        // unchanged.
        if ( ReserveDao.flagReserve ) {
            final Calendar cal = Calendar.getInstance();
            if ( cal.get( Calendar.YEAR ) == year && cal.get( Calendar.MONTH ) + 1 == month ) {
                return result.subtract( getReservDao().getReserveSum( contractId ) );
            }
        }
        return result;
    }

    /**
     * Replaces one service's monthly charge. More than five decimal places is an error here,
     * whereas the list form rounds such values.
     */
    public void setContractAccount( int contractId, int year, int month, int serviceId, BigDecimal summa ) throws SQLException {
        if ( summa.scale() > 5 ) {
            throw new IllegalArgumentException( "Only 5 scaled values!" );
        }
        setContractAccount( contractId, year, month, Arrays.asList( new ServiceAccountData( serviceId, summa ) ) );
    }

    /**
     * Replaces (does not add to) the monthly charge of each listed service, one upsert per entry
     * on a single statement. An empty list executes nothing; a null list throws
     * NullPointerException.
     */
    public void setContractAccount( int contractId, int year, int month, List<ServiceAccountData> serviceAccountDatas ) throws SQLException {
        Objects.requireNonNull( serviceAccountDatas, "serviceAccountDatas must be not null" );
        // summa appears twice, once as the inserted value and once as the value written on a
        // duplicate key.
        final String query = "INSERT INTO contract_account SET cid=?, yy=?, mm=?, sid=?, summa=? ON DUPLICATE KEY UPDATE summa=?";
        try( final PreparedStatement ps = con.prepareStatement( query ) ) {
            // Contract, year and month are the same for every entry, so they are bound once,
            // before the loop.
            ps.setInt( 1, contractId );
            ps.setInt( 2, year );
            ps.setInt( 3, month );

            for( final ServiceAccountData data : serviceAccountDatas ) {
                // Values are cut to five decimal places with banker's rounding. For example,
                // 1.234565 becomes 1.23456, because the tie rounds toward the even digit 6.
                final BigDecimal summa = data.account.scale() > 5 ? data.account.setScale( 5, RoundingMode.HALF_EVEN ) : data.account;
                int index = 4;
                ps.setInt( index++, data.serviceId );
                ps.setBigDecimal( index++, summa );
                ps.setBigDecimal( index, summa );
                ps.executeUpdate();
            }
        }
    }

    /**
     * Lists contract_account rows for the contract set that ContractUtils derives from contractId
     * and members, optionally limited to the months of a period, ordered by year and month. The
     * result's sum totals their summa. Each row's date is the first day of its month.
     */
    public SearchResult<ContractAccount> getContractAccountList( int contractId, Period period, int members ) throws SQLException {
        final SearchResult<ContractAccount> searchResult = new SearchResult<>();
        final List<ContractAccount> list = searchResult.getList();

        final String cids;

        try {
            // Any failure while resolving the contract ids is rethrown as an SQLException wrapping
            // the cause.
            cids = ContractUtils.getCidsStringForQuery( contractId, members, con );
        } catch( Exception ex ) {
            throw new SQLException( ex );
        }

        String whereBalanceAccount = "";
        // Template for the row dates: first day of the current month with the time cleared. Only
        // month and year are changed per row.
        final Calendar baseDate = Calendar.getInstance();
        baseDate.set( Calendar.DAY_OF_MONTH, 1 );
        TimeUtils.clear_HOUR_MIN_MIL_SEC( baseDate );

        // A null id list means there is nothing to query, so an empty result with a zero sum is
        // returned.
        if ( cids == null ) {
            searchResult.setSum( BigDecimal.ZERO );
            return searchResult;
        } else if ( period != null ) {
            // A missing period bound defaults to the current moment.
            Calendar date1 = period.getDateFromCalendar() != null ? period.getDateFromCalendar() : Calendar.getInstance();
            Calendar date2 = period.getDateToCalendar() != null ? period.getDateToCalendar() : Calendar.getInstance();
            String mmyy = "";
            // If the start is not before the end, the filter is the single month of the start
            // date.
            if ( date1.equals( date2 ) || date1.after( date2 ) ) {
                mmyy += mmyy + " ( yy=" + date1.get( Calendar.YEAR ) + " AND mm=" + ( date1.get( Calendar.MONTH ) + 1 ) + " ) ";
            } else {
                // One clause is added per month while the moving start is still before the end,
                // comparing full timestamps. Example: start on day 15 of month 3, end on day 10 of
                // month 5 gives months 3 and 4. Month 5 is dropped because day 15 of month 5 is
                // after the end.
                while( date1.before( date2 ) ) {
                    mmyy += ( ( mmyy.equals( "" ) ) ? "" : " OR " );
                    mmyy += " ( yy=" + date1.get( Calendar.YEAR ) + " AND mm=" + ( date1.get( Calendar.MONTH ) + 1 ) + " ) ";
                    date1.add( Calendar.MONTH, 1 );
                }
            }
            // Without a period no month filter is added, and every month of the contracts is
            // returned.
            if ( Utils.notEmptyString( mmyy ) ) {
                whereBalanceAccount = " AND ( " + mmyy + " )";
            }
        }

        final String query = "SELECT * FROM " + TABLE_CONTRACT_ACCOUNT + " AS ac WHERE cid IN (" + cids + ")" + whereBalanceAccount + " ORDER BY yy, mm";

        try( final PreparedStatement ps = con.prepareStatement( query ); final ResultSet rs = ps.executeQuery(); ) {
            BigDecimal sum;
            BigDecimal all = BigDecimal.ZERO;
            while( rs.next() ) {
                sum = rs.getBigDecimal( "summa" );
                // Each row gets its own clone, so the dates in the list do not share one mutable
                // Calendar.
                final Calendar date = (Calendar) baseDate.clone();
                date.set( Calendar.MONTH, rs.getInt( "mm" ) - 1 );
                date.set( Calendar.YEAR, rs.getInt( "yy" ) );
                list.add( new ContractAccount( rs.getInt( "cid" ), date.getTime(), sum, rs.getInt( "sid" ) ) );

                all = all.add( sum );
            }
            searchResult.setSum( all );
        } catch( SQLException e ) {
            throw new SQLException( e );
        }
        return searchResult;
    }

    /**
     * Appends to searchResult's list the detail lines of one service of a contract that overlap
     * the result's period, and sets the result's sum to the total of their sum column. Lines
     * already in the list are kept, but the sum counts only the lines added by this call.
     */
    public void getContractAccountDetailList( SearchResult<ContractAccountDetail> searchResult, int contractId, int serviceId ) throws SQLException {

        final Period period = searchResult.getPeriod();
        final List<ContractAccountDetail> list = searchResult.getList();

        // Overlap test: a line matches when it starts no later than the period end and ends after
        // the period start. A NULL bound on the line counts as open on that side.
        final String query = "SELECT * FROM " + TABLE_CONTRACT_ACCOUNT_DETAIL + " AS ac " //
                + "WHERE contract_id=? AND service_id=? AND ( date_from IS NULL OR date_from<=? ) AND ( date_to IS NULL OR date_to>? ) " //
                + "ORDER BY date_from, date_to";

        try( final PreparedStatement ps = con.prepareStatement( query ) ) {
            int index = 1;
            ps.setInt( index++, contractId );
            ps.setInt( index++, serviceId );
            // The period end binds to the date_from test and the period start to the date_to test,
            // in line with the overlap condition.
            ps.setTimestamp( index++, TimeUtils.convertLocalDateToTimestamp( period != null ? period.getLocalDateTo() : null ) );
            ps.setTimestamp( index, TimeUtils.convertLocalDateToTimestamp( period != null ? period.getLocalDateFrom() : null ) );

            BigDecimal sum = BigDecimal.ZERO;

            try( final ResultSet rs = ps.executeQuery(); ) {
                while( rs.next() ) {
                    ContractAccountDetail contractAccountDetail = new ContractAccountDetail().setContractId( contractId ) //
                            .setObjectId( rs.getInt( "object_id" ) ) //
                            .setServiceId( serviceId ) //
                            .setContractTariffId( rs.getInt( "contract_tariff_id" ) ) //
                            .setEntityModuleId( rs.getInt( "entity_module_id" ) ) //
                            .setEntityId( rs.getInt( "entity_id" ) ) //
                            .setEntityTitle( rs.getString( "entity_title" ) ) //
                            .setPeriod( new Period( rs.getTimestamp( "date_from" ), rs.getTimestamp( "date_to" ) ) ) //
                            .setComment( rs.getString( "comment" ) ) //
                            .setCost( rs.getBigDecimal( "cost" ) ) //
                            .setAmount( rs.getBigDecimal( "amount" ) ) //
                            .setSum( rs.getBigDecimal( "sum" ) );
                    list.add( contractAccountDetail );
                    sum = sum.add( contractAccountDetail.getSum() );
                }
                searchResult.setSum( sum );
            }
        }
    }

    /**
     * Inserts the given detail lines one by one with a single reused statement. Lines with a null
     * sum or a sum equal to zero (compareTo, so 0.00 counts as zero) are skipped. Each kept line
     * must have a non-null period.
     */
    public void addContractAccountDetail( List<ContractAccountDetail> accountDetails ) throws SQLException {
        final String sql = "INSERT INTO " + TABLE_CONTRACT_ACCOUNT_DETAIL
                + " SET contract_id=?, object_id=?, service_id=?, contract_tariff_id=?, entity_module_id=?, entity_id=?, entity_title=?, date_from=?, date_to=?, comment=?, cost=?, amount=?, sum=?";

        try( final PreparedStatement psInsert = con.prepareStatement( sql ) ) {
            int parameterIndex;
            for( ContractAccountDetail contractAccountDetail : accountDetails ) {
                if ( contractAccountDetail.getSum() == null || contractAccountDetail.getSum().compareTo( BigDecimal.ZERO ) == 0 ) {
                    continue;
                }

                if ( getLogger().isTraceEnabled() ) {
                    getLogger().trace( "Save accountDetail: {}", contractAccountDetail );
                }

                Period period = contractAccountDetail.getPeriod();
                parameterIndex = 1;
                psInsert.setInt( parameterIndex++, contractAccountDetail.getContractId() );
                psInsert.setInt( parameterIndex++, contractAccountDetail.getObjectId() );
                psInsert.setInt( parameterIndex++, contractAccountDetail.getServiceId() );
                psInsert.setInt( parameterIndex++, contractAccountDetail.getContractTariffId() );
                psInsert.setInt( parameterIndex++, contractAccountDetail.getEntityModuleId() );
                psInsert.setInt( parameterIndex++, contractAccountDetail.getEntityId() );
                psInsert.setString( parameterIndex++, contractAccountDetail.getEntityTitle() );
                psInsert.setTimestamp( parameterIndex++, TimeUtils.convertDateToTimestamp( period.getDateFrom() ) );
                psInsert.setTimestamp( parameterIndex++, TimeUtils.convertDateToTimestamp( period.getDateTo() ) );
                // Null fields get defaults: an empty comment, a cost of 0 and an amount of 1.
                psInsert.setString( parameterIndex++, contractAccountDetail.getComment() != null ? contractAccountDetail.getComment() : "" );
                psInsert.setBigDecimal( parameterIndex++, contractAccountDetail.getCost() != null ? contractAccountDetail.getCost() : BigDecimal.ZERO );
                psInsert.setBigDecimal( parameterIndex++, contractAccountDetail.getAmount() != null ? contractAccountDetail.getAmount() : BigDecimal.ONE );
                psInsert.setBigDecimal( parameterIndex++, contractAccountDetail.getSum() != null ? contractAccountDetail.getSum() : BigDecimal.ZERO );
                psInsert.executeUpdate();
            }
        }
    }

    /**
     * Deletes the contract's detail lines for the listed services whose date_from falls within the
     * month, from the first day up to but not including the first day of the next month.
     */
    public void removeContractAccountDetail( int contractId, int year, int month, List<Integer> serviceIds ) throws SQLException {
        Objects.requireNonNull( serviceIds, "serviceIds must be not null" );
        // LocalDate.of throws DateTimeException for a month outside 1-12. plusMonths rolls month
        // 12 into month 1 of the next year.
        LocalDate startDate = LocalDate.of( year, month, 1 );
        LocalDate endDate = startDate.plusMonths( 1 );

        // The service ids are written into the SQL text; the contract and the dates are bound.
        String query = "DELETE FROM " + TABLE_CONTRACT_ACCOUNT_DETAIL //
                + " WHERE contract_id=? AND date_from>=? AND date_from<? AND service_id IN ( " + Utils.toString( serviceIds ) + " )";
        try( final PreparedStatement psDelete = con.prepareStatement( query ) ) {
            int index = 1;
            psDelete.setInt( index++, contractId );
            psDelete.setTimestamp( index++, TimeUtils.convertLocalDateToTimestamp( startDate ) );
            psDelete.setTimestamp( index, TimeUtils.convertLocalDateToTimestamp( endDate ) );
            psDelete.executeUpdate();
        }
    }

    /**
     * Deletes every detail line whose date_from is older than the configured number of days before
     * today. The count is read from the kernel setup on each call.
     */
    public void cleanContractAccountDetail() throws SQLException {
        int days = Setup.getSetup().getInt( KernelSetupKeys.CONTRACT_ACCOUNT_DETAIL_REMOVE_DAY );
        String query = "DELETE FROM " + TABLE_CONTRACT_ACCOUNT_DETAIL + " WHERE date_from<DATE_SUB( CURDATE(), INTERVAL ? DAY)";
        try( final PreparedStatement psDelete = con.prepareStatement( query ) ) {
            psDelete.setInt( 1, days );
            psDelete.executeUpdate();
        }
    }

    /**
     * Deletes the contract's charges for the month whose service id is in sids. sids is pasted
     * into the IN list as given, so it must already be comma-separated SQL values.
     */
    public void removeContractAccount( int contrctId, int year, int month, String sids ) throws SQLException {
        String query = "DELETE FROM contract_account WHERE cid=? AND yy=? AND mm=? AND sid IN (" + sids + ") ";
        try( final PreparedStatement ps = con.prepareStatement( query ) ) {
            int index = 1;
            ps.setInt( index++, contrctId );
            ps.setInt( index++, year );
            ps.setInt( index, month );
            ps.executeUpdate();
        }
    }

    /**
     * Deletes a month's charges for the services in sids, optionally limited to the given
     * contracts and to contracts whose group bits meet groupMask. A blank sids is refused with
     * SQLException. With no contract set, the delete covers every contract for those services and
     * month.
     */
    public void removeContractAccount( int yy, int mm, Set<Integer> cids, String sids, long groupMask ) throws SQLException {
        if ( Utils.isBlankString( sids ) )
            throw new SQLException( " sids is empty " );

        final StringBuilder sql = new StringBuilder();
        sql.append( "DELETE FROM " );
        sql.append( TABLE_CONTRACT_ACCOUNT );

        // A positive mask switches to the multi-table DELETE ... USING form, so the contract row's
        // gr column can be tested.
        if ( groupMask > 0 ) {
            sql.append( " USING contract_account LEFT JOIN contract ON contract.id = contract_account.cid" );
        }

        sql.append( " WHERE yy=? AND mm=? AND sid IN (" ) //
                .append( sids ).append( ") " );

        if ( Utils.notEmptyCollection( cids ) ) {
            sql.append( " AND cid IN (" ).append( Utils.toString( cids ) ).append( ")" );
        }

        if ( groupMask > 0 ) {
            // Bitwise match: any shared bit is enough. A mask of 6 matches a gr of 4 but not a gr
            // of 1.
            sql.append( " AND contract.gr & " ).append( groupMask ).append( " > 0  " );
        }

        try( final PreparedStatement delAccountPS = con.prepareStatement( sql.toString() ) ) {
            int index = 1;
            delAccountPS.setInt( index++, yy );
            delAccountPS.setInt( index, mm );
            delAccountPS.executeUpdate();
        } catch( SQLException e ) {
            throw new SQLException( e );
        }
    }

    /**
     * Deletes a month's charges for the services in sidList. It narrows to the given contract ids,
     * and when labels are given, to contracts linked to any of those labels. Both filters apply
     * together when both lists are non-empty. Both lists must be non-null, because isEmpty is
     * called on them directly. Any error is rethrown wrapped in SQLException.
     */
    public void accountClear( int yy, int mm, List<Integer> contractIds, List<Integer> contractLabelIds, String sidList ) throws SQLException {
        String queryDelete = "DELETE FROM " + TABLE_CONTRACT_ACCOUNT + " WHERE sid IN ( " + sidList + " ) AND yy=? AND mm=?";
        if ( !contractIds.isEmpty() ) {
            queryDelete += " AND cid IN ( " + Utils.toString( contractIds ) + " )";
        }
        if ( !contractLabelIds.isEmpty() ) {
            queryDelete += " AND cid IN (SELECT cll.contract_id FROM contract_label_link AS cll WHERE label_id IN ( " + Utils.toString( contractLabelIds )
                    + " ))";
        }
        try( final PreparedStatement psDelete = con.prepareStatement( queryDelete ) ) {
            psDelete.setInt( 1, yy );
            psDelete.setInt( 2, mm );
            psDelete.executeUpdate();
        } catch( Exception ex ) {
            throw new SQLException( ex );
        }
    }

    /**
     * Deletes detail lines of the services in sidList that start on or after the first day of the
     * month and end no later than its last day. Lines crossing either month boundary are kept.
     * Optional contract and label filters narrow the delete as in accountClear, but empty lists
     * are checked with Utils.
     */
    public void accountDetailClear( int yy, int mm, List<Integer> contractIds, List<Integer> contractLabelIds, String sidList ) throws SQLException {
        String query = "DELETE FROM " + TABLE_CONTRACT_ACCOUNT_DETAIL + " WHERE service_id IN ( " + sidList + " ) AND date_from>=? AND date_to<=? ";
        if ( Utils.notEmptyCollection( contractIds ) ) {
            query += "AND contract_id IN ( " + Utils.toString( contractIds ) + " ) ";
        }
        if ( Utils.notEmptyCollection( contractLabelIds ) ) {
            query += "AND contract_id IN (SELECT DISTINCT cll.contract_id FROM contract_label_link AS cll WHERE label_id IN ( " + Utils.toString( contractLabelIds )
                    + " ))";
        }
        try( final PreparedStatement ps = con.prepareStatement( query ) ) {
            LocalDate localDate = LocalDate.of( yy, mm, 1 );
            ps.setTimestamp( 1, TimeUtils.convertLocalDateToTimestamp( localDate ) );
            // Moves to the month's last day, for example day 29 when a February has 29 days, to
            // form the upper bound of date_to.
            localDate = localDate.withDayOfMonth( localDate.lengthOfMonth() );
            ps.setTimestamp( 2, TimeUtils.convertLocalDateToTimestamp( localDate ) );
            ps.executeUpdate();
        }
    }

    /**
     * One service's charge, as passed to setContractAccount, which may round account to five
     * decimal places before storing it.
     */
    public record ServiceAccountData(int serviceId, BigDecimal account) {
    }
}
