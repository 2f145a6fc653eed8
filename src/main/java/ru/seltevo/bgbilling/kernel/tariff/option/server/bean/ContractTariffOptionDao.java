/*
 * Reads and writes rows of the contract_tariff_option table, each linking a contract (cid) to a
 * tariff option over the period from time_from to time_to, where a null time_to means the period
 * is still open. The list methods return full ContractTariffOption beans built by getFromRS. The
 * realtime methods return light ContractTariffOptionList.OptionItem entries for periods not ended
 * before a given time, and the map method does this for every contract in one ordered pass. Writes
 * go through updateImpl, which inserts when the bean id is not positive. Otherwise it only closes
 * or reopens an existing row, refusing when the row's state does not allow it. The SQL uses MySQL
 * forms such as backtick quoting and INSERT ... SET.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import static ru.seltevo.common.TimeUtils.convertDateToTimestamp;
import static ru.seltevo.common.TimeUtils.convertTimestampToDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.IdTitle;

public class ContractTariffOptionDao
    extends AbstractIdDao<ContractTariffOption>
{
    public ContractTariffOptionDao( Connection con )
    {
        super( con, "contract_tariff_option" );
    }

    /**
     * Current-state shortcut: history off, and rows with an empty period are kept.
     */
    public List<ContractTariffOption> list( int contractId, Date date ) throws SQLException
    {
        return list( contractId, date, false, true );
    }

    public List<ContractTariffOption> list( int contractId, Date date, boolean history, boolean needNonActive ) throws SQLException
    {
        List<ContractTariffOption> options = new ArrayList<>();

        String query = "SELECT cto.*, `to`.title FROM contract_tariff_option AS cto LEFT JOIN tariff_option AS `to` ON cto.option_id=`to`.id WHERE cto.cid=? ";

        if( date != null )
        {
            // With history false, the date keeps rows still open at that moment (time_to null or
            // date<=time_to). With history true, it keeps only closed rows whose time_to is before
            // the date. In both cases the date is the second placeholder, bound below.
            query += "AND (cto.time_to IS " + (history ? "NOT NULL AND ?>cto.time_to) " : "NULL OR ?<=cto.time_to) ");
        }

        if( !needNonActive )
        {
            // Drops rows whose period is empty or inverted; for example, a row with time_from
            // equal to time_to is excluded.
            query += "AND (cto.time_to IS NULL OR cto.time_from<cto.time_to) ";
        }

        query += "ORDER BY time_from";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );

            if( date != null )
            {
                ps.setTimestamp( 2, convertDateToTimestamp( date ) );
            }

            try (ResultSet rs = ps.executeQuery())
            {
                while( rs.next() )
                {
                    // titleLoad is true because this query joins tariff_option and selects its
                    // title.
                    options.add( getFromRS( rs, true ) );
                }
            }
        }

        return options;
    }

    /**
     * Получение подключенных опций для contractId, которые действуют после fromTime.
     */
    public ContractTariffOptionList getContractRealtimeTariffOptionList( int contractId, Date fromTime ) throws SQLException
    {
        return getContractRealtimeTariffOptionList(con, contractId, fromTime);
    }

    /**
     * Applies the same filter as list with history false and needNonActive false, but selects only
     * four columns. It is static so callers holding just a Connection can use it.
     */
    public static ContractTariffOptionList getContractRealtimeTariffOptionList( Connection con, int contractId, Date fromTime ) throws SQLException
    {
        List<ContractTariffOptionList.OptionItem> result = new ArrayList<>();

        String query = "SELECT time_from, time_to, option_id, id FROM contract_tariff_option WHERE cid=? AND (time_to IS NULL OR (?<=time_to AND time_from<time_to)) ORDER BY time_from";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setTimestamp( 2, convertDateToTimestamp( fromTime ) );

            try (ResultSet rs = ps.executeQuery())
            {
                while( rs.next() )
                {
                    // Columns are read by position, so the OptionItem arguments (option_id, id,
                    // time_from, time_to) depend on the SELECT column order.
                    result.add( new ContractTariffOptionList.OptionItem( rs.getInt(3), rs.getInt(4), rs.getTimestamp(1), rs.getTimestamp(2) ) );
                }
            }
        }

        return new ContractTariffOptionList( result );
    }

    /**
     * Получение подключенных опций для каждого contractId, которые действуют после fromTime.
     */
    public Map<Integer, ContractTariffOptionList> getContractRealtimeTariffOptionListMap(Date fromTime) throws SQLException{
        Map<Integer, ContractTariffOptionList> result = new HashMap<>();

        // There is no cid filter here. ORDER BY cid puts all rows of one contract next to each
        // other, which the grouping loop below needs, and each contract's rows stay ordered by
        // time_from.
        String query = "SELECT time_from, time_to, option_id, id, cid FROM contract_tariff_option WHERE time_to IS NULL OR (?<=time_to AND time_from<time_to) ORDER BY cid, time_from";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setTimestamp( 1, convertDateToTimestamp( fromTime ) );

            // curContractId 0 means no group has started yet; a group is stored only when its cid
            // is positive.
            int curContractId=0;
            List<ContractTariffOptionList.OptionItem> optionItems = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery())
            {
                while( rs.next() )
                {
                    int contractId = rs.getInt("cid");
                    // A new cid closes the previous group. Example: rows with cid 5, 5, 7 store
                    // cid 5 with two items when the 7 arrives, then start a fresh list for 7.
                    if (curContractId != contractId) {
                        if (curContractId > 0) {
                            result.put(curContractId, new ContractTariffOptionList(optionItems));
                        }
                        optionItems = new ArrayList<>();
                        curContractId = contractId;
                    }
                    optionItems.add( new ContractTariffOptionList.OptionItem( rs.getInt(3), rs.getInt(4), rs.getTimestamp(1), rs.getTimestamp(2) ) );
                }
                // Stores the last group, which no later cid change would flush; with no rows at
                // all the map stays empty.
                if (curContractId > 0) {
                    result.put(curContractId, new ContractTariffOptionList(optionItems));
                }
            }
        }

        return result;
    }

    public ContractTariffOptionList getRoundContractRealtimeTariffOptionList( int contractId, Date fromTime ) throws SQLException
    {
        return getRoundContractRealtimeTariffOptionList(con, contractId, fromTime);
    }

    /**
     * Selects the same rows as getContractRealtimeTariffOptionList, but adjusts both times before
     * building each item.
     */
    public static ContractTariffOptionList getRoundContractRealtimeTariffOptionList( Connection con, int contractId, Date fromTime ) throws SQLException
    {
        List<ContractTariffOptionList.OptionItem> result = new ArrayList<>();

        StringBuilder query = new StringBuilder("SELECT time_from, time_to, option_id, id FROM ");
        query.append("contract_tariff_option").append(" WHERE cid=? AND (time_to IS NULL OR (?<=time_to AND time_from<time_to)) ORDER BY time_from");

        try( PreparedStatement ps = con.prepareStatement(query.toString() ) )
        {
            ps.setInt( 1, contractId );
            ps.setTimestamp( 2, convertDateToTimestamp( fromTime ) );

            try (ResultSet rs = ps.executeQuery())
            {
                while( rs.next() )
                {
                    Timestamp from = rs.getTimestamp(1);
                    Timestamp to = rs.getTimestamp(2);
                    // Rounds the start down to a whole hour counted from the epoch. Example:
                    // 9,000,000 ms gives 9,000,000 − 9,000,000 % 3,600,000 = 9,000,000 − 1,800,000
                    // = 7,200,000. A null start becomes 0.
                    long timeFrom = from != null ? from.getTime() - from.getTime() % 3_600_000 : 0L;
                    // The end moves back by 1 ms, so 7,200,000 becomes 7,199,999; a null end,
                    // which the query treats as still open, becomes 0.
                    long timeTo = to != null ? to.getTime() - 1L : 0L;
                    result.add( new ContractTariffOptionList.OptionItem( rs.getInt(3), rs.getInt(4), timeFrom , timeTo) );
                }
            }
        }

        return new ContractTariffOptionList(result);
    }

    private ContractTariffOption getFromRS(ResultSet rs, boolean titleLoad) throws SQLException
    {
        // Read once so the same id both fills userId and is looked up for the user title.
        int userId = rs.getInt( "uid" );

        return new ContractTariffOption()
            .setId( rs.getInt( "id" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setTimeFrom( convertTimestampToDate( rs.getTimestamp( "time_from" ) ) )
            .setTimeTo( convertTimestampToDate( rs.getTimestamp( "time_to" ) ) )
            .setOptionId( rs.getInt( "option_id" ) )
            .setOptionComment( rs.getString( "option_comment" ) )
            .setActivatedMode( rs.getInt( "activated_mode" ) )
            .setActivatedTime( convertTimestampToDate( rs.getTimestamp( "activated_time" ) ) )
            .setDeactivatedTime( convertTimestampToDate( rs.getTimestamp( "deactivated_time" ) ) )
            .setChargeId( rs.getInt( "charge_id" ) )
            .setSum( rs.getBigDecimal( "summa" ) )
            .setUserId( userId )
            .setUserTitle( Optional.ofNullable( UserMap.getUser( userId ) ).map(IdTitle::getTitle).orElse( "") )
            .setOptionTitle( titleLoad ? rs.getString( "to.title" ) : "");
    }

    @Override
    protected ContractTariffOption getFromRS( ResultSet rs ) throws SQLException
    {
        // Rows read through the base class come from queries without that join, so the option
        // title is left empty.
        return getFromRS( rs, false );
    }

    @Override
    public void update( ContractTariffOption contractTariffOption ) throws SQLException
    {
        super.update( contractTariffOption );
    }

    /**
     * Goes straight to updateImpl with the given flag, bypassing super.update; passing false
     * allows time_to to be changed on a row that is already closed.
     */
    public void update( ContractTariffOption contractTariffOption, boolean checkDeactivated ) throws SQLException
    {
        updateImpl( contractTariffOption, checkDeactivated );
    }

    @Override
    protected void updateImpl( ContractTariffOption contractOption ) throws SQLException
    {
        // Default flag is true: an update that sets time_to succeeds only on a row whose time_to
        // is still null.
        updateImpl( contractOption, true );
    }

    protected void updateImpl( ContractTariffOption contractOption, boolean checkDeactivated ) throws SQLException
    {
        boolean update = contractOption.getId() > 0;
        boolean timeToNotNull = contractOption.getTimeTo() != null;
        // Guards which rows an update may touch. When closing (time_to given), only an open row
        // matches, unless checkDeactivated is false. When reopening (time_to null), only a row
        // with both time_to and deactivated_time set matches. Inserts ignore this string.
        String where = timeToNotNull ? (checkDeactivated ? " AND time_to IS NULL" : "") : " AND (time_to IS NOT NULL AND deactivated_time IS NOT NULL)";

        String query = (update ? "UPDATE " : "INSERT INTO ") + "contract_tariff_option" +
                (update ? " SET time_to=?, deactivated_time=?, uid=?, option_comment=? WHERE id=?" + where :
                    " SET cid=?, time_from=?, time_to=?, option_id=?, activated_mode=?, activated_time=?, deactivated_time=?, charge_id=?, summa=?, uid=?, option_comment=?");

        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;

            if( update )
            {
                ps.setTimestamp( index++, convertDateToTimestamp( contractOption.getTimeTo() ) );
                // When closing, deactivated_time gets the same moment as time_to; when reopening,
                // time_to is bound as null and deactivated_time takes the bean's own value.
                ps.setTimestamp( index++, convertDateToTimestamp( timeToNotNull ? contractOption.getTimeTo() : contractOption.getDeactivatedTime() ) );
                ps.setInt( index++, contractOption.getUserId() );
                ps.setString( index++, contractOption.getOptionComment() );
                ps.setInt( index++, contractOption.getId() );

                // Zero affected rows means either no row has this id or the WHERE guard rejected
                // the change; the message depends on whether the call was closing or reopening.
                if (ps.executeUpdate() == 0) {
                    throw new BGRuntimeException(timeToNotNull ? "Опция уже деактивирована!" : "Эту опцию нельзя реактивировать!");
                }
            }
            else
            {
                ps.setInt( index++, contractOption.getContractId() );
                ps.setTimestamp( index++, convertDateToTimestamp( contractOption.getTimeFrom() ) );
                ps.setTimestamp( index++, convertDateToTimestamp( contractOption.getTimeTo() ) );
                ps.setInt( index++, contractOption.getOptionId() );
                ps.setInt( index++, contractOption.getActivatedMode() );
                ps.setTimestamp( index++, convertDateToTimestamp( contractOption.getActivatedTime() ));
                ps.setTimestamp( index++, convertDateToTimestamp( contractOption.getDeactivatedTime() ) );
                ps.setInt( index++, contractOption.getChargeId() );
                ps.setBigDecimal( index++, contractOption.getSum() );
                ps.setInt( index++, contractOption.getUserId() );
                ps.setString( index++, contractOption.getOptionComment() );

                ps.executeUpdate();
                // The key returned by ServerUtils.lastInsertId is written back into the bean, so
                // the caller sees the new id after the call.
                contractOption.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }
}
