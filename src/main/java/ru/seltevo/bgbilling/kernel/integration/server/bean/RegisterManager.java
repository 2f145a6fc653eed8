/*
 * Stores payment registers in payment_register and turns a loaded register into balance entries.
 * Reads go through loadRegisterFromRS, and writes go through updateRegister, which inserts or
 * updates depending on the id. processRegister walks the register's items through
 * RegisterItemManager and creates a charge for register type 1 or a payment for any other type.
 * For each item it recalculates the contract balance, commits, publishes events and links the item
 * to the new entry, then saves the register as processed. All methods share the one connection
 * given to the constructor, and in this class only processRegister commits on it.
 */
package ru.seltevo.bgbilling.kernel.integration.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentInfo;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentInfoDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

public class RegisterManager
{
    /**
     * The caller's connection; this class never closes it, and processRegister commits on it.
     */
    private Connection con;

    public RegisterManager(Connection con)
    {
        this.con = con;
    }

    public Register getRegisterById(int id)
            throws BGException
    {
        Register result = null;
        String query = "SELECT * FROM payment_register WHERE id=?";

        try
        {
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, id);
                try(ResultSet rs = ps.executeQuery())
                {
                    // Only the first row is read; with no row the method returns null, which
                    // callers must check.
                    if(rs.next())
                    {
                        result = loadRegisterFromRS(rs);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a runtime one, is wrapped in BGException.
            throw new BGException(ex);
        }

        return result;
    }

    public void updateRegister(Register register)
            throws BGException
    {
        // An id of zero or less means the register is new. Example: a fresh Register with id 0
        // yields "INSERT INTO payment_register SET ...", while id 17 yields "UPDATE
        // payment_register SET ... WHERE id=?" with 17 bound as parameter 12.
        boolean update = register.getId() > 0;
        // Both forms share the same SET column list, so parameters 1 to 11 are bound identically
        // and only the update adds the id as parameter 12.
        String query = (update ? "UPDATE" : "INSERT INTO")+" payment_register " +
                "SET date=?, title=?, load_time=?, count=?, errorCount=?, summa=?, processed=?, process_time=?, load_log=?, ptitle=?, regtype=?" +
                (update ? " WHERE id=?" : "");

        try
        {
            try(PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS))
            {
                ps.setDate(1, TimeUtils.convertDateToSqlDate(register.getDate()));
                ps.setString(2, register.getTitle());
                ps.setTimestamp(3, TimeUtils.convertCalendarToTimestamp(register.getLoadTime()));
                ps.setInt(4, register.getStringsCount());
                ps.setInt(5, register.getErrorCount());
                ps.setBigDecimal(6, register.getSumm());
                // The processed flag is stored as 1 or 0; loadRegisterFromRS reads any positive
                // value as true.
                ps.setInt(7, register.isProcessed() ? 1 : 0);
                ps.setTimestamp(8, TimeUtils.convertCalendarToTimestamp(register.getProcessTime()));
                ps.setString(9, register.getLoadLog());
                ps.setString(10, register.getPatternTitle());
                ps.setInt(11, register.getRegisterType());

                if(update)
                {
                    ps.setInt(12, register.getId());
                }

                ps.executeUpdate();
                if(!update)
                {
                    // The generated key is written back into the passed register, so a later call
                    // with the same object updates instead of inserting again.
                    register.setId(ServerUtils.lastInsertId(ps));
                }
            }
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    public void deleteRegister(int id)
            throws BGException
    {
        try
        {
            try(PreparedStatement ps = con.prepareStatement("DELETE FROM payment_register WHERE id=?"))
            {
                ps.setInt(1, id);
                ps.executeUpdate();
            }
        }
        catch (SQLException ex)
        {
            // Unlike getRegisterById, only SQLException is wrapped here; runtime exceptions pass
            // through unchanged.
            throw new BGException(ex);
        }
    }

    /**
     * Получение списка реестров для интервала дат и максимальное количество в списке
     * @param period
     * @param limit
     * @return
     * @throws BGException
     */
    public List<Register> getRegisterList(Period period, int limit)
            throws BGException
    {
        // Register type 0 is passed, so only registers stored with regtype 0 are returned.
        return getRegisterList(period, limit, 0);
    }

    /**
     * Получение списка реестров для интервала дат, максимального количество в списке и типа реестра
     * @param period
     * @param limit
     * @return
     * @throws BGException
     */
    public List<Register> getRegisterList(Period period, int limit, int regType)
        throws BGException
    {
        List<Register> result = new ArrayList<>();
        // Each date bound appears twice: ISNULL(?) is true when that bound is bound as SQL NULL,
        // and then that side of the range is not applied. Example: dateFrom set and dateTo null
        // gives every register on or after dateFrom. Results come newest first and are cut at
        // limit.
        String query = "SELECT * FROM payment_register " +
                "WHERE ( ISNULL(?) OR ?<=date ) AND ( ISNULL(?) OR ?>=date ) AND regtype=? ORDER BY date DESC LIMIT ?";


        try
        {
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                // Parameters 1 and 2 both carry dateFrom, and 3 and 4 both carry dateTo, matching
                // the doubled placeholders.
                ps.setDate(1, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
                ps.setDate(2, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
                ps.setDate(3, TimeUtils.convertDateToSqlDate(period.getDateTo()));
                ps.setDate(4, TimeUtils.convertDateToSqlDate(period.getDateTo()));
                ps.setInt(5, regType);
                ps.setInt(6, limit);

                try(ResultSet rs = ps.executeQuery())
                {
                    while(rs.next())
                    {
                        result.add(loadRegisterFromRS(rs));
                    }
                }
            }
        }
        catch(SQLException ex)
        {
            throw new BGException(ex);
        }

        return result;
    }

    /**
     * Создание реестра из текущей строки результата запроса
     */
    private Register loadRegisterFromRS(ResultSet rs)
        throws SQLException
    {
        Register result = new Register();
        result.setId(rs.getInt("id"));
        result.setDate(rs.getDate("date"));
        result.setRegisterType(rs.getInt("regtype"));
        result.setLoadTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("load_time")));
        result.setStringsCount(rs.getInt("count"));
        result.setErrorCount(rs.getInt("errorCount"));
        result.setSumm(rs.getBigDecimal("summa"));
        result.setTitle(rs.getString("title"));
        // Any positive stored value counts as processed.
        result.setProcessed(rs.getInt("processed") > 0);
        result.setProcessTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("process_time")));
        result.setLoadLog(rs.getString("load_log"));
        result.setPatternTitle(rs.getString("ptitle"));

        return result;
    }

    /**
     * Turns each non-zero item into a charge or payment for the given user and records the new
     * entry's id on the item. After the last item, the register is marked processed with the
     * current time and saved through updateRegister, which updates because the register already
     * has an id. A failure in the loop is wrapped in BGException, and the register is then not
     * marked processed.
     */
    public void processRegister(int userId, Register register)
        throws BGException
    {
        RegisterItemManager registerItemManager = new RegisterItemManager( con );
        // Type 1 registers produce charges; every other type produces payments.
        if( register.getRegisterType() == 1 )
        {
            // BalanceUtils is closed by try-with-resources when the loop ends or throws.
            try(BalanceUtils balanceUtils = new BalanceUtils( con ))
            {
                ChargeDao chargeDao = new ChargeDao( con );
                for( RegisterItem item : registerItemManager.getRegisterItems( register ) )
                {
                    // compareTo ignores scale, so items of 0.00 and 0 both count as zero and get
                    // no balance entry, whereas equals would treat 0.00 as different from ZERO.
                    if( item.getSumma().compareTo( BigDecimal.ZERO ) == 0 )
                        continue;

                    Charge charge = new Charge().setDate( item.getDate() ).setContractId( item.getContractId() )
                            .setComment( item.getBalanceItemComment() ).setTypeId( item.getBalanceItemTypeId() )
                            .setSum( item.getSumma() ).setUserId( userId );
                    // Saving the charge gives it the id that is later linked to the item.
                    chargeDao.update( charge );
                    balanceUtils.updateBalance( charge.getDate(), charge.getContractId() );
                    // Each charge and its balance update are committed per item, and the events
                    // for it are published only after that commit.
                    con.commit();

                    EventProcessor.getInstance().publish( new ChargeEvent(userId, charge ) );
                    // The balance change event carries the charge sum as its amount.
                    EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(charge.getContractId(), 4,charge.getSum() ));
                    // The stored id is what rollbackRegister later uses to delete this charge.
                    item.setBalanceItemId( charge.getId() );
                    registerItemManager.updateRegisterItem( register, item );
                }
            }
            catch( Exception ex )
            {
                throw new BGException( ex );
            }
        }
        else
        {
            try(BalanceUtils balanceUtils = new BalanceUtils( con ))
            {
                PaymentDao paymentDao = new PaymentDao( con );
                PaymentInfoDao paymentInfoDao = new PaymentInfoDao(con);
                for( RegisterItem item : registerItemManager.getRegisterItems( register ) )
                {
                    if( item.getSumma().compareTo( BigDecimal.ZERO ) == 0 )
                        continue;

                    Payment payment = new Payment().setDate( item.getDate() ).setContractId( item.getContractId() )
                            .setComment( item.getBalanceItemComment() ).setTypeId( item.getBalanceItemTypeId() )
                            .setSum( item.getSumma() ).setUserId( userId );
                    paymentDao.update( payment );
                    balanceUtils.updateBalance( payment.getDate(), payment.getContractId() );

                    // The item's extra parameters are stored as payment info keyed by the payment
                    // id, so this must run after paymentDao.update; a null or empty map stores
                    // nothing.
                    Map<String, String> paymentInfo = item.getExtraParametersMap();

                    if(paymentInfo != null && paymentInfo.size() > 0) {
                        PaymentInfo info = new PaymentInfo(payment.getId());
                        info.setInfo(paymentInfo);

                        paymentInfoDao.update(info);
                    }

                    // Payment, balance update and payment info are committed together before this
                    // item's events are published.
                    con.commit();

                    EventProcessor.getInstance().publish( new PaymentEvent( userId, payment ) );
                    EventProcessor.getInstance().publish( new ContractBalanceChangedEvent( payment.getContractId(), 3, payment.getSum() ) );
                    item.setBalanceItemId( payment.getId() );
                    registerItemManager.updateRegisterItem( register, item );
                }
            }
            catch( Exception ex )
            {
                throw new BGException( ex );
            }
        }
        // Reached only when every item succeeded, since any exception leaves the method first.
        register.setProcessed( true );
        register.setProcessTime( new GregorianCalendar() );
        updateRegister( register );
    }
}
