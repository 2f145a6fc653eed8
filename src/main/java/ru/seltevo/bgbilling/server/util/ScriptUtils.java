/*
 * Wraps one JDBC connection with helpers for billing scripts. They write and read contract
 * parameters by type, set addresses, tariffs, groups, balances, payments, charges, modules, notes
 * and statuses, and remove contracts in bulk by group bitmask. DAOs and managers are built lazily
 * on the shared connection on first use and then reused. close() releases some of them but leaves
 * the connection itself to the caller. Bulk removal either runs on this connection, committing
 * after each contract, or hands contract ids to worker threads that each open their own connection
 * and stop at a -1 marker.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.admin.bean.AddressManager;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractModuleManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractNoteDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

/**
 * Удобства для скриптов.
 */
public class ScriptUtils
    extends BGLogger
    implements AutoCloseable
{
    /**
     * Server setup. Used to format address titles, and cast to Setup when worker threads are
     * started for multi-threaded removal.
     */
    private DefaultServerSetup setup;
    /**
     * Caller-owned connection shared by every lazily built helper and every direct query here;
     * close() never closes it.
     */
    private Connection con;
    /**
     * Lazily created helpers, each null until its accessor below is first called; from then on the
     * same instance is reused on con.
     */
    private ContractParameterPrefDao _contractParameterPrefDao;
    private ContractTariffDao _contractTariffDao;
    private ContractRemover _remover;
    private ContractManager _contractManager;
    private BalanceUtils _balanceUtils;
    private ContractModuleManager _contractModuleManager;
    private ContractDao _contractDao;
    private PaymentDao _paymentDao;
    private ChargeDao _chargeDao;
    private ContractStatusDao _contractStatusDao;

    /**
     * Neither argument is checked; a null connection only fails later, when a helper or query
     * first uses it.
     */
    public ScriptUtils( DefaultServerSetup setup, Connection con )
    {
        this.setup = setup;
        this.con = con;
    }

    /**
     * Takes the setup from Setup.getSetup(), so multi-threaded removal, which casts setup back to
     * Setup, works with this constructor.
     */
    public ScriptUtils( Connection con )
    {
        this( Setup.getSetup(), con );
    }

    /**
     * Creates the DAO on con on the first call and returns that same instance afterwards; the
     * accessors below follow the same pattern.
     */
    private ContractParameterPrefDao contractParameterPrefDao()
    {
        if( _contractParameterPrefDao == null )
        {
            _contractParameterPrefDao = new ContractParameterPrefDao( con );
        }
        return _contractParameterPrefDao;
    }

    private ContractTariffDao contractTariffDao()
    {
        if( _contractTariffDao == null )
        {
            _contractTariffDao = new ContractTariffDao( con );
        }
        return _contractTariffDao;
    }

    /**
     * The second constructor argument is passed as null; the remover built here is reused by every
     * removeContracts call on this object.
     */
    private ContractRemover contractRemover() throws SQLException
    {
        if( _remover == null )
        {
            _remover = new ContractRemover( con, null );
        }
        return _remover;
    }

    private ContractManager contractManager()
    {
        if( _contractManager == null )
        {
            _contractManager = new ContractManager( con );
        }
        return _contractManager;
    }

    private BalanceUtils balanceUtils()
    {
        if( _balanceUtils == null )
        {
            _balanceUtils = new BalanceUtils( con );
        }
        return _balanceUtils;
    }

    private ContractModuleManager contractModuleManager()
    {
        if( _contractModuleManager == null )
        {
            _contractModuleManager = new ContractModuleManager( con );
        }
        return _contractModuleManager;
    }

    private PaymentDao paymentDao()
    {
        if( _paymentDao == null )
        {
            _paymentDao = new PaymentDao( con );
        }
        return _paymentDao;
    }

    private ChargeDao chargeDao()
    {
        if( _chargeDao == null )
        {
            _chargeDao = new ChargeDao( con );
        }
        return _chargeDao;
    }

    private ContractStatusDao contractStatusDao()
    {
        if( _contractStatusDao == null )
        {
            _contractStatusDao = new ContractStatusDao( con );
        }
        return _contractStatusDao;
    }

    /**
     * Closes only those of the remover, balance helper and contract DAO that were created. Other
     * helpers and the connection are not closed here.
     */
    @Override
    public void close() throws BGException
    {
        if( _remover != null )
        {
            _remover.close();
        }
        if( _balanceUtils != null )
        {
            _balanceUtils.close();
        }
        if( _contractDao != null )
        {
            _contractDao.close();
        }
    }

    /**
     * Same as the four-argument form with a null c, so email and phone contacts get a null second
     * value and dates use the default pattern.
     */
    public void addContractParameter( int contractId, int parameterId, String v ) throws Exception
    {
        addContractParameter( contractId, parameterId, v, null );
    }

    /**
     * Sets one contract parameter from its text value v, choosing how to store it by the
     * parameter's type. The meaning of c depends on that type: for email and phone it is passed
     * along with the contact, and for dates it is the parse pattern. An empty v returns at once
     * and changes nothing.
     */
    public void addContractParameter( int contractId, int parameterId, String v, String c ) throws Exception
    {
        if( Utils.isEmptyString( v ) )
            return;

        ContractParameterPrefDao contractParameterPrefDao = contractParameterPrefDao();
        ContractParameterPref cpp = contractParameterPrefDao.get( parameterId );
        // A fresh ContractDao is opened for this call only and closed when the switch leaves the
        // try block, by return, break or throw.
        try( ContractDao contractDao = new ContractDao( con, 0 ) )
        {
            switch( cpp.getType() )
            {
                case TYPE_TEXT:
                {
                    // Text values replace any stored value outright.
                    contractDao.updateContractParameter( contractId, new EntityAttrText( contractId, parameterId, v ) );
                    return;
                }
                case TYPE_EMAIL:
                {
                    // Email, like phone below, is cumulative: the stored attribute is loaded, or a
                    // new empty one is made, then one contact is appended and the whole attribute
                    // is written back.
                    EntityAttrEmail attrEmail = contractDao.getContractParameterEmail( contractId, parameterId )
                        .orElse( new EntityAttrEmail( contractId, parameterId ) );

                    attrEmail.addContact( v, c );

                    contractDao.updateContractParameter( contractId, attrEmail );

                    return;
                }
                case TYPE_DATE:
                {
                    // A blank c means the pattern "dd.MM.yyyy", so v must then be day, month and
                    // four-digit year separated by dots.
                    if( Utils.isBlankString( c ) )
                    {
                        c = "dd.MM.yyyy";
                    }
                    Date date = TimeUtils.parseDate( v, c );
                    contractDao.updateContractParameter( contractId, new EntityAttrDate( contractId, parameterId, date ) );
                    return;
                }
                case TYPE_PHONE:
                {
                    EntityAttrPhone attrPhone = contractDao.getContractParameterPhone( contractId, parameterId )
                        .orElse( new EntityAttrPhone( contractId, parameterId ) );
                    attrPhone.addContact( v, c );
                    contractDao.updateContractParameter( contractId, attrPhone );

                    return;
                }
                case TYPE_FLAG:
                {
                    // The flag is whatever Utils.parseBoolean makes of v.
                    contractDao.updateContractParameter( contractId, new EntityAttrBoolean( contractId, parameterId, Utils.parseBoolean( v ) ) );
                    return;
                }
                case TYPE_LIST:
                {
                    // Resolves v to a list entry id by title. The match is case-insensitive with
                    // both sides trimmed, so v " Gold " matches title "gold". The first matching
                    // row wins, and rows with blank titles are skipped.
                    int foundId = -1;
                    try
                    {
                        String query = "SELECT id, title FROM contract_parameter_type_7_values WHERE pid=?";
                        PreparedStatement ps = con.prepareStatement( query );
                        ps.setInt( 1, parameterId );
                        ResultSet rs = ps.executeQuery();
                        while( rs.next() )
                        {
                            int id = rs.getInt( 1 );
                            String title = rs.getString( 2 );
                            if( Utils.notBlankString( title ) && v.trim().equalsIgnoreCase( title.trim() ) )
                            {
                                foundId = id;
                                break;
                            }
                        }
                        rs.close();
                        ps.close();
                    }
                    catch( Exception e )
                    {
                        // Any SQL failure while reading the list values is rethrown as a
                        // BGException that keeps the cause.
                        throw new BGException( "error get list values", e );
                    }

                    // Only a positive id counts as found, so no match, or an entry whose id is 0,
                    // ends in the BGMessageException below.
                    if( foundId > 0 )
                    {
                        contractDao.updateContractParameter( contractId, new EntityAttrList( contractId, parameterId, foundId, "" ) );
                        // break leaves the switch, and nothing follows it inside the try, so the
                        // method ends after the update.
                        break;
                    }
                    throw new BGMessageException( "Значение списка (" + v + ") для pid=" + parameterId + " не найдено, cid=" + contractId );
                }
                default:
                    // Types with no case here, such as address or multi-list, are rejected with a
                    // RuntimeException naming the type and parameter id.
                    throw new RuntimeException( "unsupported type '" + cpp.getType() + "' parameter " + parameterId );
            }
        }
    }

    /**
     * Reads one contract parameter as text, choosing the read method by the parameter's type.
     * Text, list, multi-list and address give null when no value is stored. Every failure,
     * including an unknown pid, comes back wrapped in one BGException carrying both cid and pid.
     */
    public String getContractParameter( int contractId, int parameterId ) throws BGException
    {
        try
        {
            ContractParameterPrefDao contractParameterPrefDao = contractParameterPrefDao();
            ContractParameterPref cpp = contractParameterPrefDao.get( parameterId );
            if( cpp == null )
            {
                throw new BGException( "parameter pid=" + parameterId + " not found" );
            }

            try( ContractDao contractDao = new ContractDao( con, 0 ) )
            {
                try( ContractParameterManager contractParameterManager = new ContractParameterManager( con ) )
                {
                    switch( cpp.getType() )
                    {
                        case TYPE_TEXT:
                        {
                            // Optional empty becomes null here.
                            return contractDao.optContractParameterTextAsString( contractId, parameterId ).orElse( null );
                        }
                        case TYPE_EMAIL:
                        case TYPE_PHONE:
                        {
                            // Email and phone are read through ContractParameterManager rather
                            // than the DAO; that manager is closed together with the DAO.
                            return contractParameterManager.getTextlikeParam( contractId, parameterId );
                        }
                        case TYPE_FLAG:
                        {
                            // Returns the Boolean's text form, "true" or "false"; false is passed
                            // as the third argument of the read.
                            return contractDao.getContractParameterBoolean( contractId, parameterId, false ).toString();
                        }
                        case TYPE_LIST:
                        {
                            return contractDao.getContractParameterListAsString( contractId, parameterId ).orElse( null );
                        }
                        case TYPE_MULTILIST:
                        {
                            return contractDao.getContractParameterMultiListAsString( contractId, parameterId ).orElse( null );
                        }
                        case TYPE_ADDRESS:
                        {
                            return contractDao.getContractParameterAddressAsString( contractId, parameterId ).orElse( null );
                        }
                        default:
                            throw new BGException( "unsupported type '" + cpp.getType() + "' parameter pid=" + parameterId );
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new BGException( "error get contract parameter cid=" + contractId + ", pid=" + parameterId, e );
        }
    }


    /**
     * Returns whatever AddressManager gives, so it may be null when no address is set;
     * optContractParameterAddress wraps that same call in an Optional.
     */
    public AddressStruct getContractParameterAddress( int contractId, int pidAddress )
    {
        return new AddressManager( con ).getAddress( contractId, pidAddress );
    }

    /**
     * Возвращает адрес, если он задан
     */
    public Optional<AddressStruct> optContractParameterAddress( int contractId, int pidAddress )
    {
        return Optional.ofNullable( new AddressManager( con ).getAddress( contractId, pidAddress ) );
    }

    /**
     * Unknown parameter ids give false rather than an exception.
     */
    public boolean isContractParameterAddress( int pidAddress ) throws Exception
    {
        ContractParameterPrefDao contractParameterPrefDao = contractParameterPrefDao();
        ContractParameterPref cpp = contractParameterPrefDao.get( pidAddress );
        if( cpp == null )
            return false;

        return cpp.getType() == ContractParameterPrefType.TYPE_ADDRESS;
    }

    /**
     * добавить параметр типа адрес для контракта
     *
     * @param contractId
     * @param pid
     * @param countryId
     * @param cityId
     * @param streetId
     * @param houseId
     * @param flat
     * @param streetUserValue
     * @param houseUserValue
     * @throws Exception
     */
    public void addContractAddressParameter( int contractId, int pid, int countryId, int cityId, int streetId, int houseId,
            String flat, String streetUserValue, String houseUserValue ) throws Exception
    {
        // The comment is always empty here; it is passed to the address lookup and stored on the
        // attribute.
        String comment = "";
        EntityAttrAddress address = null;
        // A positive houseId means a known house. The flat and room come from the resolved
        // AddressStruct, the format key is "0" and the title is built by AddressUtils in that
        // format.
        if( houseId > 0 )
        {
            AddressStruct as = AddressUtils.getAddressStruct( con, houseId, flat, "", null, null, comment );

            address = new EntityAttrAddress( contractId, pid ).setHouseId( houseId )
                    .setFlat( as.getFlat() )
                    .setRoom( as.getRoom() )
                    .setPod( 0 )
                    .setFloor( 0 )
                    .setComment( comment )
                    .setFormatKey( "0" )
                    .setTitle( AddressUtils.getAddress( setup, as, "0" ) );
        }
        else
        {
            // Without a known house the address is stored free-form: house id 0, no format key,
            // and a title made of the user values. For example street "Main", house "12" and flat
            // "3" give "Main, 12 - 3". A null flat shows as "null" in that title.
            address = new EntityAttrAddress( contractId, pid ).setHouseId( 0 )
                    .setFlat( null )
                    .setRoom( "" )
                    .setPod( 0 )
                    .setFloor( 0 )
                    .setComment( comment )
                    // не задавать формат для нестандартных адресов
                    .setFormatKey( null )
                    .setTitle( streetUserValue + ", " + houseUserValue + " - " + flat );
        }

        try( ContractDao contractDao = new ContractDao( con, 0 ) )
        {
            contractDao.updateContractParameter( contractId, address );
            // The contract's comment is updated right after the address is written, on the same
            // DAO.
            contractDao.updateContractComment( contractId );
        }
    }

    /**
     * Maps each tariff plan title, lower-cased, to its id, so lookups ignore case. If two titles
     * differ only in case, the row read later overwrites the earlier one.
     */
    public Map<String, Integer> getBillingTariffMap() throws SQLException
    {
        Map<String, Integer> tarifMap = new HashMap<String, Integer>();
        String query = "SELECT id, title FROM tariff_plan";
        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            tarifMap.put( rs.getString( 2 ).toLowerCase(), rs.getInt( 1 ) );
        }
        rs.close();
        ps.close();
        return tarifMap;
    }

    /**
     * A tariff tree is created first because the new tariff_plan row must reference its id. The
     * generated key of the inserted row is returned as the new tariff id.
     */
    public int addNewTariff( String title ) throws Exception
    {
        int treeId = new TariffTreeBuilder( con ).createTree();

        String query = "INSERT INTO tariff_plan SET title=?, tree_id=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, title );
            ps.setInt( 2, treeId );
            ps.executeUpdate();
            return ServerUtils.lastInsertId( ps );
        } 
    }

    /**
     * Only the contract, tariff, start date and comment are set on the new ContractTariff; its end
     * date is left as constructed before it is written through the DAO.
     */
    public void addContractTariff( int cid, int tariffId, Date date1, String comment ) throws Exception
    {
        ContractTariff contractTariff = new ContractTariff();
        contractTariff.setContractId( cid );
        contractTariff.setTariffPlanId( tariffId );
        contractTariff.getPeriod().setDateFrom( date1 );
        contractTariff.setComment( comment );

        contractTariffDao().update( contractTariff );
    }

    /**
     * Добавить контракт в группу
     *
     * @param contractId - код контракта
     * @param groupId    - код группы
     */
    public void addContractGroup( int contractId, int groupId ) throws BGException
    {
        contractManager().addContractGroup( contractId, groupId );
    }

    /**
     * Удалить контракт из группы
     *
     * @param contractId - код контракта
     * @param groupId    - код группы
     */
    public void deleteContractGroup( int contractId, int groupId ) throws BGException
    {
        contractManager().deleteContractGroup( contractId, groupId );
    }

    /**
     * Проверяет контракт на нахождение в группах групп
     *
     * @param contractId
     * @param contractGroups
     * @return
     * @throws BGException
     */
    public boolean checkOnGroup( int contractId, long contractGroups ) throws BGException
    {
        try
        {
            String query = "SELECT id FROM contract WHERE id=" + contractId + " AND contract.gr&" + contractGroups + ">0 ";
            try( Statement ps = con.createStatement();
                 ResultSet rs = ps.executeQuery( query ); )
            {
                return rs.next();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( "error sql check on group", e );
        }
    }

    /**
     * Lists contracts whose group bits overlap groupMask, with sub-contracts included and closed
     * and hidden ones left out, sorted by title. Face type is passed as -2 and title and comment
     * as null.
     */
    public List<Contract> getGroupContracts( long groupMask ) throws BGException
    {
        ContractFilters contractFilters = new ContractFilters().setTitle( null ).setComment( null ).setFaceType( -2 ).setGroupMask(
                groupMask ).setSubContracts( true ).setClosed( false ).setHidden( false );

        try (ContractDao contractDao = new ContractDao( con, 0 )) 
        {
            return contractDao.list( contractFilters, null, "title", null );
        }
    }

    /**
     * Converts a single group id into a mask with Utils.enumToMask before calling the mask form.
     */
    public int removeContracts( int group ) throws Exception
    {
        return removeContracts( Utils.enumToMask( String.valueOf(group) ));
    }

    public int removeContracts( long groups ) throws Exception
    {
        return removeContracts(groups,null);
    }

    /**
     * Удалить все лицевые счета, принадлесжащие группам groups (в виде маски),
     * исключая идентификаторы из списка exceptIds
     *
     * @param groups
     * @return
     * @throws Exception
     */
    public int removeContracts( long groups,String exceptIds ) throws Exception
    {
        ContractRemover remover = contractRemover();
        String query = "SELECT id FROM contract WHERE gr & ? > 0 ";
        if( Utils.notBlankString( exceptIds ) )
        {
            query = query + " AND id NOT IN (" + exceptIds + ")";
        }

        int count = 0;
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setLong( 1, groups );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    int cid = rs.getInt( 1 );
                    // The second argument passed to removeContract is false, the same as in the
                    // worker threads.
                    remover.removeContract( cid, false );
                    count++;
                    if( !con.getAutoCommit() )
                    {
                        con.commit();
                    }
                }
            }
        }
        return count;
    }

    /**
     * Удалить лицевые счета группы в несколько потоков,
     * исключая идентификаторы из списка exceptIds
     *
     * @param groupId
     * @param exceptIds
     * @param theadCount
     */
    public void removeContractsMultiThread( int groupId, String exceptIds,int theadCount ) throws SQLException, BGException
    {
        long groups = Utils.enumToMask( String.valueOf(groupId) );
        String query = "SELECT id FROM contract WHERE gr & ? > 0 ";
        if( Utils.notBlankString( exceptIds ) )
        {
            query = query + " AND id NOT IN (" + exceptIds + ")";
        }

        ScheduledExecutorService service = Executors.newScheduledThreadPool( theadCount );
        List<RemoveThread> threads = new ArrayList<>();
        for( int i = 0; i < theadCount; i++ )
        {
            RemoveThread thread = new RemoveThread( (Setup)setup );
            threads.add( thread );
            service.execute( thread );
        }
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setLong( 1, groups );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    int cid = rs.getInt( 1 );
                    // The contract id modulo the worker count picks the queue, so one contract
                    // always goes to one worker. With 3 workers, cid 10 goes to worker 1 and cid
                    // 12 to worker 0.
                    int idx = cid%theadCount;
                    threads.get( idx ).addContract( cid );
                }
            }
            // Each worker gets a -1 marker after all its ids are queued. A worker with
            // no marker blocks forever in take(), and awaitTermination then waits the full 5
            // hours.
            for( int i = 0; i < theadCount; i++ )
            {
                threads.get( i ).finish();
            }
            service.shutdown();
            // The wait result is not checked, so the method returns after the timeout even if
            // workers are still busy.
            service.awaitTermination( 5, TimeUnit.HOURS );
        } 
        catch( Exception ex )
        {
            // On any failure the error is logged and not rethrown. Each queue gets an extra -1 so
            // that waiting workers stop after the ids they already have, and the pool is shut down
            // without waiting.
            logError( ex );
            for( RemoveThread thread : threads )
            {
                thread.queue.offer( -1 );
            }
            service.shutdown();
        }
    }

    /**
     * Worker that removes the contract ids placed on its queue until it takes -1. It works on its
     * own connection, so it never touches the outer con.
     */
    private static class RemoveThread implements Runnable
    {
        /**
         * Unbounded queue, so put() in addContract and finish() does not block. Package-private so
         * the outer error path can offer a -1 directly.
         */
        BlockingQueue<Integer> queue = new LinkedBlockingQueue<>();
        private final Setup setup;

        public RemoveThread( Setup setup )
        {
            this.setup = setup;
        }
        public void addContract( int contractId ) throws InterruptedException
        {
            queue.put( contractId );
        }

        public void finish() throws InterruptedException
        {
            queue.put( -1 );
        }

        @Override
        public void run()
        {
            // Kept outside the try so the finally block can pop the context even when opening the
            // connection fails.
            ServerContext context = null;
            ThreadContext parentContext = null;
            try (ConnectionSet connectionSet = ConnectionSet.newInstance( setup, true );
                 Connection con = connectionSet.getConnection();
                 ContractRemover remover = new ContractRemover( con, null ) )
            {
                // A ServerContext is pushed for this thread so the remover runs with this worker's
                // connection set; finally pops it and restores the parent context.
                context = new ServerContext( setup, connectionSet, 0, 0 );
                parentContext = ServerContext.push( context );

                Integer cid = null;
                // -1 в очереди означает конец работы
                while( (cid = queue.take()) != -1 )
                {
                    // Commits after each contract when auto-commit is off, so each removal is kept
                    // separately.
                    remover.removeContract( cid, false );
                    if( !con.getAutoCommit() )
                    {
                        con.commit();
                    }
                }
            }
            catch( Exception ex )
            {
                // A failure on one contract ends this worker; the ids still in its queue are not
                // removed.
                BGLogger.error( ex );
            }
            finally
            {
                ServerContext.pop( context, parentContext );
            }
        }
    }

    /**
     * Recalculates the stored balance of one contract from the given date. Note that BalanceUtils
     * takes the date first and the contract id second.
     */
    public void setBalance( int contractId, Date date ) throws BGException
    {
        balanceUtils().updateBalance( date, contractId );
    }

    /**
     * Returns the contract balance at the given time, as computed by BalanceUtils.
     */
    public BigDecimal getBalance( Date time, int contractId ) throws BGException
    {
        return balanceUtils().getBalance( time, contractId );
    }

    /**
     * Records a payment with user id 0. The Payment is built fresh, so the DAO receives no id; the
     * charge method below works the same way.
     */
    public void addContractPayment( int cid, int paymentTypeId, Date date, BigDecimal sum, String comment ) throws Exception
    {
        paymentDao().update( new Payment()
                .setDate( date )
                .setContractId( cid )
                .setTypeId( paymentTypeId )
                .setUserId( 0 )
                .setSum( sum )
                .setComment( comment ) );
    }

    public void addContractCharge( int cid, int chargeTypeId, Date date, BigDecimal sum, String comment ) throws Exception
    {
        chargeDao().update( new Charge()
                .setDate( date )
                .setContractId( cid )
                .setTypeId( chargeTypeId )
                .setUserId( 0 )
                .setSum( sum )
                .setComment( comment ) );
    }

    public void addContractModule( int contractId, int moduleId ) throws Exception
    {
        contractModuleManager().addContractModule( contractId, moduleId );
    }

    /**
     * A null text skips the note, while an empty text is still saved. The note is saved hidden,
     * with user id 0, and stamped with the current local time.
     */
    public void updateNote( int contractId, String title, String text ) throws Exception
    {
        if( text == null )
            return;

        new ContractNoteDao( con ).update( new ContractNote()
                .setTitle( title )
                .setComment( text )
                .setContractId( contractId )
                .setUserId( 0 )
                .setVisible( false )
                .setDateTime( LocalDateTime.now() ) );
    }

    /**
     * Same as the five-argument form with processEvent false.
     */
    public void setStatus( int contractId, int status, Date dateFrom, String comment ) throws Exception
    {
        setStatus( contractId, status, dateFrom, comment, false );
    }

    public void setStatus( int contractId, int status, Date dateFrom, String comment, boolean processEvent ) throws Exception
    {
        ContractStatus newStatus = new ContractStatus()
                .setContractId( contractId )
                .setStatus( status )
                .setDateFrom( dateFrom )
                .setComment( comment );

        // Passes user id 0 together with the processEvent flag to the status DAO.
        contractStatusDao().changeStatus( newStatus, 0, processEvent );
    }
}
