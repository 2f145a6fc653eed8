package ru.seltevo.bgbilling.kernel.contract.balance.server.util;

import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.PoolEventPublisher;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class BalanceUtils
    extends BGLogger
    implements AutoCloseable
{
    static final private String TABLE_CONTRACT_BALANCE = "contract_balance";

    private Connection con = null;

    private ContractDao contractDao;

    private ReserveDao reserveDao;

    public BalanceUtils(Connection con)
    {
        this.con = con;
    }

    private ContractDao getContractDao()
    {
        return contractDao != null ? contractDao : (contractDao = new ContractDao(con, 0));
    }

    private ReserveDao getReserveDao()
    {
        return Optional.ofNullable(reserveDao).orElse(reserveDao = new ReserveDao(con));
    }

    /**
     * Возвращает <b>Сальдо</b> (Основной баланс + Доп баланс) контракта на
     * конец заданой даты.
     * @param time Дата
     * @param contractId id контракта
     * @return <b>Сальдо</b> (больше учитывает пополнения счетов)
     * @throws Exception
     */
    public BigDecimal getSaldo( Date time, int contractId ) throws Exception
    {
        // Sums summa1 and summa2 for the current month and ignores the reserve. If there is no row
        // for that month, the last earlier month's closing balance is used instead.
        return getBalance( TimeUtils.convertDateToLocalDate( time ), contractId, "summa1 + summa2", "summa1 + summa2 - summa3 - summa4", false );
    }

    /**
     * Возвращает баланс контракта contractId на конец заданой даты.
     *
     * @param time
     *            Дата
     * @param contractId
     *            id контракта
     * @return текущий баланс контракта
     */
    public BigDecimal getBalance( Date time, int contractId )
    {
        return getBalance( TimeUtils.convertDateToLocalDate( time ), contractId );
    }

    /**
     * Возвращает баланс контракта contractId на конец заданой даты, с учетом резерва.
     *
     * @param localDate
     *            Дата
     * @param contractId
     *            id контракта
     * @return текущий баланс контракта, с учетом резерва
     */
    public BigDecimal getBalance( LocalDate localDate, int contractId )
    {
        try
        {
            // The current month and the fallback both use the closing balance, and the reserve is
            // applied. Errors are logged and give zero.
            return getBalance(localDate, contractId, "summa1 + summa2 - summa3 - summa4", "summa1 + summa2 - summa3 - summa4", true );
        }
        catch( BGException ex )
        {
            logError( ex );
            return BigDecimal.ZERO;
        }
    }

    /**
     * Возвращает баланс контракта contractId с учетом "исходящего" контракта.
     *
     * @param time
     *            Дата
     * @param contractId
     *            id контракта
     * @return текущий баланс контракта, с учетом "исходящего" контракта.
     */
    public BigDecimal getBalanceOut( Date time, int contractId )
    {
        try
        {
            // A contract that is not found is passed on as null, which will cause an error in
            // getBalance.
            return getBalance(TimeUtils.convertDateToLocalDate( time ), getContractDao().get(contractId), "summa1 + summa2 - summa3 - summa4", "summa1 + summa2 - summa3 - summa4", true);
        }
        catch( BGException ex )
        {
            logError( ex );
            return BigDecimal.ZERO;
        }
    }

    /**
     * Возвращает баланс контракта contract с учетом исходящего договора, с учетом резерва и т.д.
     * @param contract контракт
     * @param time Дата
     * @return баланс контракта contract с учетом исходящего договора, с учетом резерва и т.д.
     */
    public BigDecimal getBalance( Date time, Contract contract )
    {
        return getBalance(TimeUtils.convertDateToLocalDate( time ), contract, "summa1 + summa2 - summa3 - summa4", "summa1 + summa2 - summa3 - summa4", true);
    }

    /**
     * Возвращает <b>Обороты</b> (Основной баланс) контракта на конец заданой
     * даты.
     *
     * @param time
     *            Дата
     * @param contractId
     *            id контракта
     * @return текущий баланс контракта
     */
    public BigDecimal getBalanceSumma1( Date time, int contractId )
    {
        try
        {
            // Only the opening balance (summa1) is taken for the current month. The fallback still
            // uses the closing balance of an earlier month.
            return getBalance( TimeUtils.convertDateToLocalDate( time ), contractId, "summa1", "summa1 + summa2 - summa3 - summa4", false );
        }
        catch( BGException ex )
        {
            logError( ex );
            return BigDecimal.ZERO;
        }
    }

    /**
     * Возвращает различные суммы по контракту, с учетом резерва.
     * @param localDate дата
     * @param contractId id контракта
     * @param selectEquation выборка текущего
     * @param selectFromPrevMonth берется если в тек. месяце ничего нет
     * @param withReserve опция резерва
     * @return
     * @throws BGException
     */
    private BigDecimal getBalance( LocalDate localDate, int contractId, String selectEquation, String selectFromPrevMonth, boolean withReserve )
        throws BGException
    {
        Contract contract = getContractDao().get(contractId);
        // An unknown contract gives zero, not an error.
        if( contract == null)
        {
            return BigDecimal.ZERO;
        }

        return getBalance(localDate, contract, selectEquation, selectFromPrevMonth, withReserve);
    }

    /**
     * Возвращает различные суммы по контракту, с учетом резерва.
     * @param localDate дата
     * @param contract Объект контракта
     * @param selectEquation выборка текущего
     * @param selectFromPrevMonth берется если в тек. месяце ничего нет
     * @param withReserve опция резерва
     * @return
     */
    private BigDecimal getBalance( LocalDate localDate, Contract contract, String selectEquation,
            String selectFromPrevMonth, boolean withReserve )
    {
        BigDecimal summa = BigDecimal.ZERO;

        // используем id головного контракта для дочерних
        int contractId = contract.isDependSub() ? contract.getSuperContractId()
                : contract.getId();

        try
        {
            boolean sumFound = false;

            // пытаемся взять значение из текущего месяца
            String query = "SELECT " + selectEquation + " FROM " + TABLE_CONTRACT_BALANCE
                    + " WHERE cid=? AND yy=? AND mm=?";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                int index = 1;
                ps.setInt( index++, contractId );
                ps.setInt( index++, localDate.getYear() );
                ps.setInt( index++, localDate.getMonthValue() );

                try( ResultSet rs = ps.executeQuery() )
                {
                    if( rs.next() )
                    {
                        summa = rs.getBigDecimal( 1 );
                        sumFound = true;
                    }
                }
            }
            if( !sumFound )
            { // в текущем месяце еще ничего нет - берется баланс по
              // контракту с последнего совершения транзакции
                query = "SELECT " + selectFromPrevMonth + " FROM " + TABLE_CONTRACT_BALANCE
                        + " WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) ORDER BY yy DESC, mm DESC LIMIT 1";
                try( PreparedStatement ps = con.prepareStatement( query ) )
                {
                    int index = 1;
                    ps.setInt( index++, contractId );
                    ps.setInt( index++, localDate.getYear() );
                    ps.setInt( index++, localDate.getMonthValue() );

                    try( ResultSet rs = ps.executeQuery() )
                    {
                        if( rs.next() )
                        {
                            summa = rs.getBigDecimal( 1 );
                        }
                    }
                }
            }
            // Without a reserve the raw sum is returned. With a reserve the reserve DAO adjusts it
            // for the given date.
            if( !withReserve )
            {
                return summa;
            }

            // вычитаем или прибавляем резерв
            return getReserveDao().getBalanceWithReserve( contract, summa, localDate );
        }
        catch( Exception ex )
        {
            logError( ex );
            return summa;
        }
    }

    /**
     * Метод устанавливает тарификационную сумму для сервиса в месяц
     *
     * @param contractId
     *            ID контракта
     * @param time
     *            Дата
     * @param serviceId
     *            ID услуги
     * @param summa
     *            Тарифицированная сумма
     * @throws BGException
     */
    public void setContractAccount( int contractId, LocalDate time, int serviceId, BigDecimal summa ) throws BGException
    {
        // On a duplicate key, only summa is overwritten. The second summa parameter repeats the
        // first for the UPDATE part.
        String query = "INSERT INTO contract_account VALUES ( ?, ?, ?, ?, ? ) ON DUPLICATE KEY UPDATE summa=?";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, time.getYear() );
            ps.setInt( 2, time.getMonthValue() );
            ps.setInt( 3, contractId );
            ps.setInt( 4, serviceId );
            ps.setBigDecimal( 5, summa );
            ps.setBigDecimal( 6, summa );
            ps.executeUpdate();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Метод увеличивает тарификационную сумму для сервиса в месяц
     *
     * @param contractId
     *            ID контракта
     * @param time
     *            Дата
     * @param serviceId
     *            ID услуги
     * @param addSum
     *            добавляемая сумма
     * @throws BGException
     */
    public void addContractAccount( int contractId, LocalDate time, int serviceId, BigDecimal addSum ) throws BGException
    {
        String query = "UPDATE contract_account SET summa=summa+? WHERE cid=? AND sid=? AND yy=? AND mm=?";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setBigDecimal( 1, addSum );
            ps.setInt( 2, contractId );
            ps.setInt( 3, serviceId );
            ps.setInt( 4, time.getYear() );
            ps.setInt( 5, time.getMonthValue() );

            // No row exists for this contract, service and month, so the amount is stored as a new
            // row through the upsert.
            if( ps.executeUpdate() == 0 )
            {
                setContractAccount( contractId, time, serviceId, addSum );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Метод увеличивает тарификационную сумму для сервиса в месяц по связанным
     * договорам и обновляет баланс по сумме тарификации.
     *
     * @param contract
     *            Объект контракта.
     * @param time
     *            Время.
     * @param summa
     *            Сумма.
     * @throws BGException
     */
    public void addBalanceAccount( Contract contract, Calendar time, BigDecimal summa ) throws BGException
    {
        // For a sub, both the sub's row and the parent's row receive the charge in one statement.
        // This is why two updated rows are expected.
        String query = "UPDATE contract_balance SET summa3=summa3+? WHERE yy=? AND mm=? AND cid"
                + ( contract.isSub() ? " IN (?, ?)" : "=?" );
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            int mustUpdateCount = 1;
            int index = 1;
            ps.setBigDecimal( index++, summa );
            ps.setInt( index++, time.get( Calendar.YEAR ) );
            ps.setInt( index++, time.get( Calendar.MONTH ) + 1 );

            ps.setInt( index++, contract.getId() );
            if( contract.isSub() )
            {
                mustUpdateCount = 2;
                ps.setInt( index++, contract.getSuperContractId() );
            }

            int updateCount = ps.executeUpdate();
            // If fewer rows were updated than expected, a month row is missing. The whole month is
            // then rebuilt from contract_account, which also creates the missing row.
            if( updateCount != mustUpdateCount )
            {
                setBalanceFromAccount( contract, time );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Метод переносит строку в contract_balance контракта contractId, расчитывая
     * баланс каждый месяц, начиная с переданной даты.
     *
     * DEPRECATED: Расчитывает каждый месяц начиная с даты - договор с давним периодом - очень долго;
     *
     * @param contractId
     *            id контракта
     * @param time
     *            месяц начала перенесения баланса
     */
    @Deprecated
    public void transitBalanceToCurdate1( int contractId, Calendar time )
    {
        // Runs from the month of time up to, but not including, the current month. Each step
        // carries one month's closing balance into the next, so a long history means many queries.
        Calendar now = new GregorianCalendar();
        now.set( Calendar.DAY_OF_MONTH, 1 );

        // The clone keeps the caller's calendar unchanged.
        time = (Calendar) time.clone();
        time.set( Calendar.DAY_OF_MONTH, 1 );

        while( TimeUtils.dateBefore( time, now ) )
        {
            transitBalance( contractId, time );

            time.add( Calendar.MONTH, 1 );
        }
    }

    /**
     * Переносит баланс с месяца переданой даты (исключая его) до последней даты с расчетом.
     *
     * @param contractId
     *            id контракта
     * @param time
     *            месяц начала перенесения баланса, с него поиск даней начнется; перенос с следующего месяца
     */
    private void transitBalanceToLastExist( int contractId, Calendar time )
    {
        List<Calendar> list = new ArrayList<>();
        // Lists every existing month strictly after the given month, in ascending order. Each
        // month is recomputed in turn, so each one sees the already corrected month before it.
        String query = "SELECT yy, mm FROM " + TABLE_CONTRACT_BALANCE + " WHERE cid=? AND ( (yy=? AND mm>?) OR yy>? ) ORDER BY yy, mm";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            int index = 1;
            ps.setInt( index++, contractId );
            ps.setInt( index++, time.get( Calendar.YEAR ) );
            ps.setInt( index++, time.get( Calendar.MONTH ) + 1 );
            ps.setInt( index++, time.get( Calendar.YEAR ) );

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    list.add( new GregorianCalendar( rs.getInt( 1 ), rs.getInt( 2 ) - 1, 1 ) );
                }
            }

        }
        catch( Exception ex )
        {
            logError( ex );
        }

        // For each listed month, the closing balance of the nearest earlier row is written as its
        // summa1. If no earlier row exists, the previous loop value is kept, starting from zero.
        String querySelect = "SELECT summa1 + summa2 - summa3 - summa4 FROM " + TABLE_CONTRACT_BALANCE
                                + " WHERE cid=? AND ( yy<? OR ( yy=? AND mm<? ) ) ORDER BY yy DESC, mm DESC LIMIT 1";
        String queryUpdate = "UPDATE " + TABLE_CONTRACT_BALANCE + " SET summa1=? WHERE cid=? AND yy=? AND mm=?";

        try (PreparedStatement psSelect = con.prepareStatement( querySelect ); PreparedStatement psUpdate = con.prepareStatement( queryUpdate ))
        {
            BigDecimal summa = BigDecimal.ZERO;
            for( Calendar cal : list )
            {
                int index = 1;
                int yy = cal.get( Calendar.YEAR );
                int mm = cal.get( Calendar.MONTH ) + 1;

                psSelect.setInt( index++, contractId );
                psSelect.setInt( index++, yy );
                psSelect.setInt( index++, yy );
                psSelect.setInt( index++, mm );

                try( ResultSet rs = psSelect.executeQuery() )
                {
                    if( rs.next() )
                    {
                        summa = rs.getBigDecimal( 1 );
                    }
                }

                index = 1;

                psUpdate.setBigDecimal( index++, summa );
                psUpdate.setInt( index++, contractId );
                psUpdate.setInt( index++, yy );
                psUpdate.setInt( index++, mm );

                psUpdate.executeUpdate();
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
    }

    /**
     * Метод переносит строку в contract_balance контракта contract_id
     *
     * @param contractId
     *            id контракта
     * @param t
     *            месяц
     */
    private void transitBalance( int contractId, Calendar t )
    {
        // The caller's calendar is cloned because the month is advanced below.
        Calendar time = (Calendar) t.clone();
        BigDecimal summa = BigDecimal.ZERO;

        int yy = time.get( Calendar.YEAR );
        int mm = time.get( Calendar.MONTH ) + 1;

        // Takes the closing balance (summa1 + summa2 - summa3 - summa4) of the latest month at or
        // before t. If none exists, zero is used.
        String query = "SELECT summa1 + summa2 - summa3 - summa4 FROM " + TABLE_CONTRACT_BALANCE + " WHERE cid=?"
                + " AND yy*12 + mm<=? ORDER BY yy*12 + mm DESC LIMIT 1";

        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, yy * 12 + mm );

            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    summa = summa.add( rs.getBigDecimal( 1 ) );
                }
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
        // с баланса прошлого месяца увеличиваем его на 1, чтобы записать его в
        // следующий месяц
        time.add( Calendar.MONTH, 1 );

        boolean insert = false;

        yy = time.get( Calendar.YEAR );
        mm = time.get( Calendar.MONTH ) + 1;

        query = "UPDATE " + TABLE_CONTRACT_BALANCE
                + " SET summa1=? WHERE cid=? AND yy=? AND mm=?";

        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setBigDecimal( 1, summa );
            ps.setInt( 2, contractId );
            ps.setInt( 3, yy );
            ps.setInt( 4, mm );

            insert = ps.executeUpdate() == 0;
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        // A new row gets zero movements, so its closing balance equals the opening balance carried
        // in.
        if( insert )
        {
            // summa2 summa3 summa4 = 0 - это поля типа BigDecimal в MySQL -
            // поэтому в contstructor разумно поставить 0
            query = "INSERT INTO " + TABLE_CONTRACT_BALANCE + " SET yy=?, mm=?, cid=?, summa1=?, summa2=0, summa3=0, summa4=0";

            try (PreparedStatement ps = con.prepareStatement( query ))
            {
                ps.setInt( 1, yy );
                ps.setInt( 2, mm );
                ps.setInt( 3, contractId );
                ps.setBigDecimal( 4, summa );

                ps.executeUpdate();
            }
            catch( Exception ex )
            {
                logError( ex );
            }
        }
    }

    /**
     * Возвращает признак того, что в появился расчет при транспортировке баланса в указанный месяц
     *
     * @param time
     * @param contractId
     * @return
     */
    public boolean wasMoveByAccount( Calendar time, int contractId )
    {
        boolean result = false;
        // True only if the month's row has a positive payment, billing or charge sum. A row that
        // holds only a carried-over balance does not count.
        String query = "SELECT * FROM " + TABLE_CONTRACT_BALANCE + " WHERE cid=? AND yy=? AND mm=? AND ( summa2>0 OR summa3>0 OR summa4>0 )";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, time.get( Calendar.YEAR ) );
            ps.setInt( 3, time.get( Calendar.MONTH ) + 1 );

            result = ps.executeQuery().next();
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        return result;
    }

    /**
     * Обновление полей summa2, summa3, summa4 в contract_balance за месяц
     * переданной даты.
     *
     * @param date
     *            Время
     * @param contractId
     *            ид контракта
     * @throws BGException
     */
    public void updateBalance( Date date, int contractId )
        throws BGException
    {
        // An unknown contract is silently ignored.
        Contract contract = getContractDao().get(contractId);
        if (contract != null)
        {
            updateBalance(date, contract);
        }
    }

    /**
     * Обновляет столбцы "приходы" и "расходы" в contract_balance в соответсвии с amaunts и date. Расчитывает
     * общий приход в дату date, а также счетам-фактурам.
     *
     * @param date
     *            Время
     * @param contract
     *            контракт
     * @throws BGException
     */
    public void updateBalance( Date date, Contract contract )
        throws BGException
    {
        int contractId = contract.getId();

        String cids = String.valueOf( contractId );
        // A parent (scid -1) with dependent subs sums payments, charges and billing across itself
        // and all of them. The result is written only to the parent's row.
        if( contract.getSuperContractId() == -1 && Utils.notBlankString( contract.getDependSubList() ) )
        {
            cids += "," + contract.getDependSubList();
        }

        String query = null;

        ResultSet rs = null;

        try
        {
            BigDecimal summa2 = BigDecimal.ZERO;
            BigDecimal summa4 = BigDecimal.ZERO;
            BigDecimal summa3 = BigDecimal.ZERO;

            // The month range is from the first day to the first day of the next month, exclusive.
            // For 15 May it runs from 1 May up to 1 June.
            Calendar cal = new GregorianCalendar();
            cal.setTime( date );
            cal.set( Calendar.DAY_OF_MONTH, 1 );

            java.sql.Date fromDate = TimeUtils.convertDateToSqlDate( cal.getTime() );

            int yy = cal.get( Calendar.YEAR );
            int mm = cal.get( Calendar.MONTH ) + 1;

            cal.add( Calendar.MONTH, 1 );

            java.sql.Date toDate = TimeUtils.convertDateToSqlDate( cal.getTime() );

            query = "SELECT sum(summa) FROM contract_payment WHERE cid IN ( " + cids + " ) AND dt>=? AND dt<?";
            PreparedStatement psSelectSumma2 = con.prepareStatement( query );
            psSelectSumma2.setDate( 1, fromDate );
            psSelectSumma2.setDate( 2, toDate );
            rs = psSelectSumma2.executeQuery();
            if( rs.next() )
            {
                summa2 = Utils.maskNull( rs.getBigDecimal( 1 ) );
            }
            psSelectSumma2.close();

            // Счета-фактуры

            query = "SELECT sum(summa) FROM contract_charge WHERE cid IN ( " + cids + " ) AND dt>=? AND dt<?";
            PreparedStatement psSelectSumma4 = con.prepareStatement( query );
            psSelectSumma4.setDate( 1, fromDate );
            psSelectSumma4.setDate( 2, toDate );
            rs = psSelectSumma4.executeQuery();
            if( rs.next() )
            {
                summa4 = Utils.maskNull( rs.getBigDecimal( 1 ) );
            }
            psSelectSumma4.close();

            // Тарификация

            query = "SELECT sum( ROUND(summa,2) ) FROM contract_account WHERE cid IN ( " + cids + " ) AND yy=? AND mm=?";
            PreparedStatement psSelectSumma3 = con.prepareStatement( query );
            psSelectSumma3.setInt( 1, yy );
            psSelectSumma3.setInt( 2, mm );

            rs = psSelectSumma3.executeQuery();
            if( rs.next() )
            {
                summa3 = Utils.maskNull( rs.getBigDecimal( 1 ) );
            }
            psSelectSumma3.close();

            query = "UPDATE contract_balance SET summa2=?, summa4=?, summa3=? WHERE cid=? AND yy=? AND mm=?";

            PreparedStatement psUpdateBalance = con.prepareStatement( query );

            psUpdateBalance.setBigDecimal( 1, summa2 );
            psUpdateBalance.setBigDecimal( 2, summa4 );
            psUpdateBalance.setBigDecimal( 3, summa3 );
            psUpdateBalance.setInt( 4, contractId );
            psUpdateBalance.setInt( 5, yy );
            psUpdateBalance.setInt( 6, mm );

            if( psUpdateBalance.executeUpdate() == 0 )
            { 	// записи с соответствующими параметрами ещё не было - создаём
            	// новую

                query = "INSERT INTO contract_balance SET yy=?, mm=?, cid=?, summa2=?, summa4=?, summa3=?";

                PreparedStatement psInsertBalance = con.prepareStatement( query );

                psInsertBalance.setInt( 1, yy );
                psInsertBalance.setInt( 2, mm );
                psInsertBalance.setInt( 3, contractId );
                psInsertBalance.setBigDecimal( 4, summa2 );
                psInsertBalance.setBigDecimal( 5, summa4 );
                psInsertBalance.setBigDecimal( 6, summa3 );

                psInsertBalance.executeUpdate();

                // A new row was just created, so its opening balance is carried from the month
                // before date.
                Calendar lastMonth = TimeUtils.convertDateToCalendar( date );
                lastMonth.add( Calendar.MONTH, -1 );

                // если все акция выполнена не привязанным контрактом -
                // переносим баланс
                if( !contract.isDependSub() )
                {
                    transitBalance( contractId, lastMonth );
                }

                psInsertBalance.close();
            }

            psUpdateBalance.close();

            // An independent contract re-chains its later months. A dependent sub instead
            // recalculates its parent for the same month, because the parent's sums include the
            // sub.
            if( !contract.isDependSub() )
            {
                cal = new GregorianCalendar();
                cal.setTime( date );
                transitBalanceToLastExist( contractId, cal );
            }
            else
            {
                // This recursion ends after one step, because the parent is not a dependent sub.
                updateBalance( date, contract.getSuperContractId() );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Пересчитывает Обороты и сальдо начиная с dateFrom по contractId в таблице
     * contract_balance.
     * @param contractId
     * @param dateFrom
     */
    public void recalculateBalance( int contractId, Date dateFrom )
    {
        Calendar cal = new GregorianCalendar();
        cal.setTime( dateFrom );

        int yy = cal.get( Calendar.YEAR );
        int mm = cal.get( Calendar.MONTH ) + 1;

        // Every existing month from dateFrom onward is recalculated in ascending order. Each
        // updateBalance call also re-chains all following months.
        String query = "SELECT yy, mm FROM contract_balance WHERE cid=? AND (yy>? OR ( yy=? AND mm >=? )) ORDER BY yy, mm";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            int index = 1;
            ps.setInt( index++, contractId );
            ps.setInt( index++, yy );
            ps.setInt( index++, yy );
            ps.setInt( index++, mm );

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    updateBalance( new GregorianCalendar( rs.getInt( 1 ), rs.getInt( 2 ) - 1, 1 ).getTime(), contractId );
                }
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
    }

    /**
     * Переносит в таблицу contract_balance сумму по тарификации, вносимой в таблице в таблице contract_accoun
     * - преимущество данной функции в том, что для нее не нужно выяснять значение тарифицируемых услуг (всегда
     * одно для расчета общего). Преимущество setContractAccount (функции, возможно, тоже стоит назвать более
     * однозначно) в том, что она не добавляет, а устанавливает и ставит тарифицко только по cid, sid, yy, mm
     *
     * @param contractId
     * 			Ид контракта
     * @param time
     * @throws BGException
     */
    public void setBalanceFromAccount( int contractId, Calendar time ) throws BGException
    {
        // An unknown contract makes this a no-op.
        Contract contract = ContractDao.getContract( con, contractId );
        if( contract == null )
        {
            return;
        }
        setBalanceFromAccount( contract, time );
    }

    @Deprecated
    public void setBalanceFromAccount( int contractId, Calendar time, boolean lowPrior ) throws BGException
    {
        setBalanceFromAccount( contractId, time );
    }

    /**
     * Обновляет баланс, беря данные из contract_account, списывая с него сумму из таблицы contract_account
     * и устанавливая значение в contract_balance.
     *
     * @param contract
     *            Контракт.
     * @param time
     *            Время.
     * @throws BGException
     */
    public void setBalanceFromAccount( Contract contract, Calendar time ) throws BGException
    {
        int contractId = contract.getId();

        String cids = String.valueOf( contract.getId() );
        // The same sub-inclusion rule as updateBalance: a parent with dependent subs takes their
        // billing into its own summa3.
        if( contract.getSuperContractId() == -1 && Utils.notBlankString( contract.getDependSubList() ) )
        {
            cids += "," + contract.getDependSubList();
        }

        String query = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            query = "SELECT SUM( ROUND(summa,2) ) FROM contract_account WHERE yy=? AND mm=?" + " AND cid IN (" + cids + ")";
            ps = con.prepareStatement( query );
            ps.setInt( 1, time.get( Calendar.YEAR ) );
            ps.setInt( 2, time.get( Calendar.MONTH ) + 1 );
            rs = ps.executeQuery();
            BigDecimal sum = BigDecimal.ZERO;
            if( rs.next() )
            {
                sum = Utils.maskNull( rs.getBigDecimal( 1 ) );
            }
            ps.close();

            query = "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?";
            ps = con.prepareStatement( query );
            ps.setBigDecimal( 1, sum );
            ps.setInt( 2, time.get( Calendar.YEAR ) );
            ps.setInt( 3, time.get( Calendar.MONTH ) + 1 );
            ps.setInt( 4, contractId );

            // запись с соответствующими контрактом, месяцом ещё не существует
            if( ps.executeUpdate() == 0 )
            {

                query = "INSERT INTO contract_balance SET yy=?, mm=?, cid=?, summa3=?";

                PreparedStatement psInsertBalance = con.prepareStatement( query );

                psInsertBalance.setInt( 1, time.get( Calendar.YEAR ) );
                psInsertBalance.setInt( 2, time.get( Calendar.MONTH ) + 1 );
                psInsertBalance.setInt( 3, contractId );
                psInsertBalance.setBigDecimal( 4, sum );

                psInsertBalance.executeUpdate();

                Calendar lastMonth = (Calendar)time.clone();
                lastMonth.add( Calendar.MONTH, -1 );
                if( !contract.isDependSub() )
                {
                    transitBalance( contractId, lastMonth );
                }
                psInsertBalance.close();
            }
            ps.close();
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        // This runs even if the block above failed and only logged. For a dependent sub, the
        // parent is rebuilt for the same month.
        if( !contract.isDependSub() )
        {
            transitBalanceToLastExist( contractId, time );
        }
        else
        {
            setBalanceFromAccount( contract.getSuperContractId(), time );
        }
    }

    private static final Object setAccountMutex = new Object();
    public void setAccount( Connection con, Logger logger, Calendar month, ServiceCostCache costCache, String sids, String cids, List<Integer> contractLabelIds )
        throws SQLException
    {
        // A pooled publisher is shared by all balance writes of this pass and is closed in
        // finally, even if a query fails.
        PoolEventPublisher<ContractBalanceChangedEvent> balanceEP = EventProcessor.getInstance().newPoolEventPublisher( ContractBalanceChangedEvent.class, 0 );

        try
        {
            // The mutex is static, so only one rebilling pass runs at a time across all instances
            // of this class. The delete-then-replace of contract_account rows is never
            // interleaved.
            synchronized( setAccountMutex )
            {
                String andCidPart = "";
                if( Utils.notBlankString( cids ) )
                {
                    andCidPart = " AND cid IN (" + cids + ")";
                }
                else if( contractLabelIds != null && !contractLabelIds.isEmpty() )
                {
                    andCidPart = " AND cid IN (SELECT cll.contract_id FROM contract_label_link AS cll WHERE label_id IN ( " + Utils.toString(contractLabelIds) + " ))";
                }

                int yy = month.get( Calendar.YEAR );
                int mm = month.get( Calendar.MONTH ) + 1;

                Set<Integer> contractForSetBalance = new HashSet<Integer>();

                // Contracts that had charges for these services before the delete are collected.
                // Contracts whose charges drop to nothing still get their balance recalculated.
                String query = "SELECT cid FROM contract_account WHERE sid IN ( " + sids + ") AND yy=? AND mm=?" + andCidPart;
                try( PreparedStatement psSelect = con.prepareStatement( query ) )
                {
                    psSelect.setInt( 1, yy );
                    psSelect.setInt( 2, mm );

                    try( ResultSet rsSelect = psSelect.executeQuery() )
                    {
                        while( rsSelect.next() )
                        {
                            contractForSetBalance.add( rsSelect.getInt( 1 ) );
                        }
                    }
                }

                // Old rows for the month and services are removed first. Services absent from
                // costCache end up with no row instead of keeping an old amount.
                query = "DELETE FROM contract_account WHERE yy=? AND mm=? AND sid IN (" + sids + ")" + andCidPart;
                try( PreparedStatement psDelete = con.prepareStatement( query ) )
                {
                    psDelete.setInt( 1, yy );
                    psDelete.setInt( 2, mm );
                    psDelete.executeUpdate();
                }

                query = "REPLACE INTO contract_account SET yy=?, mm=?, cid=?, sid=?, summa=?";
                try( PreparedStatement psReplace = con.prepareStatement( query ) )
                {
                    psReplace.setInt( 1, yy );
                    psReplace.setInt( 2, mm );

                    int cnt = 0;
                    for( CostSum costSum : costCache.getAmounts() )
                    {
                        psReplace.setInt( 3, costSum.contractId );
                        psReplace.setInt( 4, costSum.serviceId );
                        psReplace.setBigDecimal( 5, costSum.cost );
                        psReplace.executeUpdate();
                        contractForSetBalance.add( costSum.contractId );

                        // вывод информационных сообщений в лог
                        if( logger != null && logger.isDebugEnabled() )
                        {
                            cnt++;
                            if( cnt % 1000 == 0 )
                            {
                                logger.debug( String.valueOf( cnt ) );
                            }
                        }
                    }
                }

                // Дальше расчитывается баланс
                // В первую очередь выбираются независимые договорная и доп. со
                // своим балансом.
                // Каждый раз проверяется что запись в contract_account по
                // данному cid и sids существует.
                if( logger != null )
                {
                    logger.debug( "Setting balances for independ and subs..." );
                }

                String contracts = Utils.toString( contractForSetBalance );

                // Не 0, потому что тогда последующий запрос "SELECT DISTINCT scid" вернет
                // родительский договор тоже (в случае отсутствия работающих дополнительных), при этом в дополнительном
                // запросе будет ошибочное "IN ()"
                if( contractForSetBalance.size() > 0 )
                {

                    // The RIGHT JOIN keeps every listed contract, even one with no
                    // contract_account row for the month. Its sum comes back NULL and is masked to
                    // zero, so its summa3 is reset rather than left stale.
                    query = "SELECT contract.id, SUM(ROUND(account.summa,2)), contract.scid, contract.sub_mode FROM contract_account AS account"
                        + " RIGHT JOIN contract ON (account.cid=contract.id AND account.yy=? AND account.mm=?) WHERE contract.scid>=0 "
                        + " AND contract.id IN (" + contracts + ") GROUP BY contract.id ";
                    try( PreparedStatement ps = con.prepareStatement( query ) )
                    {
                        ps.setInt( 1, yy );
                        ps.setInt( 2, mm );

                        if( logger != null )
                        {
                            logger.info( "Selected." );
                        }

                        try( ResultSet rs = ps.executeQuery() )
                        {
                            int cnt = 0;
                            while( rs.next() )
                            {
                                int cid = rs.getInt( 1 );
                                BigDecimal sum = Utils.maskNull( rs.getBigDecimal( 2 ) );
                                int superId = rs.getInt( 3 );
                                int subMode = rs.getInt( 4 );

                                // A contract with no parent (scid 0) or a sub with sub_mode 1
                                // keeps its own running balance, so only these carry the balance
                                // forward. Other subs get summa3 written but no carry-over.
                                boolean transitBalance = superId == 0 || subMode == 1;

                                setBalanceFromAccount( cid, month, yy, mm, transitBalance, sum, balanceEP );

                                // вывод информационных сообщений в лог
                                if( logger != null && logger.isDebugEnabled() )
                                {
                                    cnt++;
                                    if( cnt % 1000 == 0 )
                                    {
                                        logger.debug( String.valueOf( cnt ) );
                                    }
                                }
                            }
                        }
                    }

                    // main +  sub    с галочкой добавлять (sub_mode=1) - тарифицируются оба
                    // main +  sub    без галочки - тарифицирует только основной
                    // main листовой  тарифицирует
                    // main -  sub    тарифицирует только доп.

                    // Здесь видимо подразумевалось что, если в списке контракта
                    // только независимые договора, но нет головных (в списке), то к договорам из списка
                    // добавляются дочерние (из всех головных)
                    if( logger != null )
                    {
                        logger.debug( "Selecting sub account" );
                    }

                    Map<Integer, BigDecimal> accountSuper = new HashMap<>();

                    // выбор аккаунтов - проверяет тарифицацию в дополнительных
                    // с учетом того, что в списке может быть в т.ч.
                    // договор-основной
                    query = "SELECT contract.scid, SUM(ROUND(account.summa,2))  FROM contract_account AS account"
                        + " RIGHT JOIN contract ON ( account.cid=contract.id AND account.yy=? AND account.mm=? ) WHERE contract.scid>0 "
                        + " AND ( contract.scid IN (" + contracts + ") OR contract.scid IN (SELECT DISTINCT scid FROM contract WHERE scid>0 AND id IN (" + contracts + "))" + "  )"
                        + " AND contract.sub_mode=? GROUP BY contract.scid ";

                    PreparedStatement ps = con.prepareStatement( query );
                    ps.setInt( 1, yy );
                    ps.setInt( 2, mm );
                    ps.setInt( 3, 0 );
                    try( ResultSet rs = ps.executeQuery() )
                    {
                        while( rs.next() )
                        {
                            accountSuper.put( rs.getInt( 1 ), Utils.maskNull( rs.getBigDecimal( 2 ) ) );
                        }
                    }
                    ps.close();

                    // полный набор контрактов - основных, независимых или
                    // дополнительных, для которых расчитывается
                    // баланс
                    Set<Integer> fullSuperSet = new HashSet<Integer>( contractForSetBalance );
                    fullSuperSet.addAll( accountSuper.keySet() );

                    // Баланс для основных
                    if( logger != null )
                    {
                        logger.debug( "Setting balance for super..." );
                    }
                    // Only parents (scid -1) are handled here. Each one's own charges plus its
                    // sub_mode-0 subs' charges become its summa3, and its balance is always
                    // carried forward.
                    query = "SELECT contract.id, SUM(ROUND(account.summa,2))"
                        + " FROM contract_account AS account RIGHT JOIN contract ON ( account.cid=contract.id AND account.yy=? AND account.mm=? ) "
                        + " WHERE contract.scid=-1 AND contract.id IN (" + Utils.toString( fullSuperSet ) + ") GROUP BY contract.id ";
                    ps = con.prepareStatement( query );
                    ps.setInt( 1, yy );
                    ps.setInt( 2, mm );

                    try( ResultSet rs = ps.executeQuery() )
                    {
                        int cnt = 0;
                        while( rs.next() )
                        {
                            int cid = rs.getInt( 1 );
                            BigDecimal sum = Utils.maskNull( rs.getBigDecimal( 2 ) );
                            // remove() means each sub total is added to at most one parent row.
                            BigDecimal subSum = accountSuper.remove( cid );
                            if( subSum != null )
                            {
                                sum = sum.add( subSum );
                            }

                            setBalanceFromAccount( cid, month, yy, mm, true, sum, balanceEP );

                            // вывод информационных сообщений в лог
                            if( logger != null && logger.isDebugEnabled() )
                            {
                                cnt++;
                                if( cnt % 1000 == 0 )
                                {
                                    logger.debug( String.valueOf( cnt ) );
                                }
                            }
                        }
                    }
                    ps.close();
                }
            }
        }
        finally
        {
            balanceEP.close();
        }
    }

    /**
     * Writes summa3 for one contract and month, creating the row if missing. When transitBalance
     * is true, a new row's summa1 is seeded from the previous month, and later months are
     * re-chained. One balance-changed event with type 2 is always published, and a publish failure
     * is only logged.
     */
    private void setBalanceFromAccount( int contractId, Calendar time, int yy, int mm, boolean transitBalance, BigDecimal summa,
                                        final PoolEventPublisher<ContractBalanceChangedEvent> balanceEP ) throws SQLException
    {
        String query = "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?";

        PreparedStatement psUpdateBalance = con.prepareStatement( query );

        psUpdateBalance.setBigDecimal( 1, summa );
        psUpdateBalance.setInt( 2, yy );
        psUpdateBalance.setInt( 3, mm );
        psUpdateBalance.setInt( 4, contractId );

        // запись с соответствующими контрактом, месяцом ещё не существует
        if( psUpdateBalance.executeUpdate() == 0 )
        {

            query = "INSERT INTO contract_balance SET yy=?, mm=?, cid=?, summa3=?";

            PreparedStatement psInsertBalance = con.prepareStatement( query );

            psInsertBalance.setInt( 1, yy );
            psInsertBalance.setInt( 2, mm );
            psInsertBalance.setInt( 3, contractId );
            psInsertBalance.setBigDecimal( 4, summa );

            psInsertBalance.executeUpdate();

            if( transitBalance )
            {
                Calendar lastMonth = (Calendar)time.clone();
                lastMonth.add( Calendar.MONTH, -1 );
                transitBalance(contractId, lastMonth);
            }

            psInsertBalance.close();
        }

        psUpdateBalance.close();

        // если все акция выполнена не привязанным контрактом - переносим баланс
        if( transitBalance )
        {
            transitBalanceToLastExist( contractId, time );
        }

        try
        {
            // The event carries the charged sum, not the resulting balance.
            balanceEP.publish( new ContractBalanceChangedEvent( contractId, 2, yy, mm, summa ) );
        }
        catch(Exception ex)
        {
            logError(ex);
        }
    }

    public Date getLastBalanceMonth( Contract contract )
    {
        Date result = null;
        int cid = contract.getId();
        if( contract.isDependSub() )
        {
            cid = contract.getSuperContractId();
        }

        // A dependent sub reports its parent's last month. The result is null when no balance row
        // exists.
        String query = "SELECT yy, mm FROM " + TABLE_CONTRACT_BALANCE + " WHERE cid=" + cid + " ORDER BY yy DESC, mm DESC LIMIT 1";

        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                result = new GregorianCalendar( rs.getInt( 1 ), rs.getInt( 2 ) - 1, 1 ).getTime();
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        return result;
    }

    /**
     * Получить сумму всех услуг в contract_account по услугам (задаются через
     * запятую) с учетом дополнительных
     * @param contractId
     * @param month
     * @param sids строка с id услуг через запятые
     * @return
     * @throws BGException
     */
    public BigDecimal getAccountSumma(int contractId, Calendar month, String sids) throws BGException
    {
        BigDecimal result = BigDecimal.ZERO;

        int yy = month.get( Calendar.YEAR );
        int mm = month.get( Calendar.MONTH ) + 1;

        String cids;
        try
        {
            // The second argument selects which related contracts are included. A null result
            // means there is nothing to sum, and zero is returned.
            cids = ContractUtils.getCidsStringForQuery(contractId, 2, con);
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        if( cids == null )
        {
            return result;
        }

        String query = "SELECT SUM(ROUND(summa,2)) FROM contract_account "
            + "WHERE yy=? AND mm=? AND sid IN (" + sids + ") AND cid IN ("
            + cids + ")";

        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, yy );
            ps.setInt( 2, mm );


            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    result = Utils.maskNull( rs.getBigDecimal( 1 ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }

        return result;
    }

    /**
     * Обновляет поле summa4 в contract_balance с учетом суммы счетов за месяц
     * @param contractId
     * @param month
     * @throws NullPointerException
     * @throws SQLException
     */
    public void updateBalanceFromCharges(int contractId, LocalDate month)
            throws NullPointerException, SQLException
    {
        updateBalanceFromX(contractId, month, "contract_charge", "summa4", 4);
    }

    /**
     * Обновляет поле summa2 в contract_balance с учетом суммы платежей за месяц
     * @param contractId
     * @param month дата события
     * @throws NullPointerException
     * @throws SQLException
     */
    public void updateBalanceFromPayments(int contractId, LocalDate month)
        throws NullPointerException, SQLException
    {
        updateBalanceFromX( contractId, month, "contract_payment", "summa2", 3 );
    }

    private void updateBalanceFromX(int contractId, LocalDate month, String tableName, String columnName, int eventType)
        throws NullPointerException, SQLException
    {
        // A null month fails here before any query runs.
        Objects.requireNonNull( month );

        // The month is normalized to its first day. For example, 2024-05-17 covers 2024-05-01 up
        // to, but not including, 2024-06-01.
        LocalDate fromDate = month.withDayOfMonth( 1 );
        LocalDate toDate = fromDate.plusMonths( 1 );

        BigDecimal sum = BigDecimal.ZERO;

        String query = "SELECT sum(summa) FROM " + tableName + " WHERE cid=? AND dt>=? AND dt<?";
        try (PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setDate( 2, TimeUtils.convertLocalDateToSqlDate( fromDate ) );
            ps.setDate( 3, TimeUtils.convertLocalDateToSqlDate( toDate ) );

            try(ResultSet rs = ps.executeQuery())
            {
                if( rs.next() )
                {
                    sum = Utils.maskNull( rs.getBigDecimal( 1 ) );
                }
            }
        }

        int rowUpdate = 0;
        query = "UPDATE contract_balance SET " + columnName + "=? WHERE yy=? AND mm=? AND cid=?";

        try(PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setBigDecimal( 1, sum );
            ps.setInt( 2, fromDate.getYear() );
            ps.setInt( 3, fromDate.getMonthValue() );
            ps.setInt( 4, contractId );
            rowUpdate = ps.executeUpdate();
        }

        if( rowUpdate == 0 )
        { // записи с соответствующими параметрами ещё не было - создаём
          // новую

            query = "INSERT INTO contract_balance SET yy=?, mm=?, cid=?, " + columnName + "=?";

            try(PreparedStatement ps = con.prepareStatement( query ))
            {
                ps.setInt( 1, fromDate.getYear() );
                ps.setInt( 2, fromDate.getMonthValue() );
                ps.setInt( 3, contractId );
                ps.setBigDecimal( 4, sum );

                ps.executeUpdate();
            }

            // A newly created row takes its opening balance from the previous month's closing
            // balance.
            transitBalance( contractId, TimeUtils.convertLocalDateTimeToCalendar(fromDate.minusMonths( 1 ).atStartOfDay()) );
        }

        // Later months are always re-chained, because this month's closing balance changed.
        transitBalanceToLastExist( contractId, TimeUtils.convertLocalDateTimeToCalendar(fromDate.atStartOfDay()) );

        PoolEventPublisher<ContractBalanceChangedEvent> balanceEP = EventProcessor.getInstance()
                .newPoolEventPublisher(ContractBalanceChangedEvent.class, 0);
        try
        {
            // The event type is passed in by the caller: 4 for charges and 3 for payments.
            balanceEP.publish( new ContractBalanceChangedEvent(contractId, eventType,
                    fromDate.getYear(), fromDate.getMonthValue(), sum) );
        }
        catch(Exception ex)
        {
            logError(ex);
        }
        finally
        {
            balanceEP.close();
        }
    }

    @Override
    public void close()
    {
        // A close failure is logged and not rethrown, so try-with-resources callers continue.
        try
        {
            // The DAO is closed only if it was created. The connection itself is not closed here,
            // since the caller owns it.
            if (contractDao != null)
            {
                contractDao.close();
            }
        }
        catch( BGException ex )
        {
            logError("error close BalanceUtils", ex);
        }
    }
}
