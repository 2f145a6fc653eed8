/*
 * Keeps one runtime object per contract id, built from the database on lookup and, when preload is
 * requested, filled for every contract at construction. getContractRuntime builds a missing
 * runtime outside any lock and inserts it under the read lock only if no event was taken while it
 * was being built. notify applies each event to an already cached runtime under the write lock and
 * increments eventCount. When initialDate is set, runtimes also carry status, tariff option and
 * product period data from that date. prefetch fills the map by contract group bit mask and
 * remembers which groups it has done.
 */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractModuleManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList2;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.ContractTariffOptionChangedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap.ReferenceType;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;

public class ContractRuntimeMap
    extends BGLogger
    implements EventListener<Event>
{
    /**
     * The lock does not guard map reads; it orders insertions by loaders (read lock, many at once)
     * against event handling in notify (write lock, one at a time).
     */
    private final ReentrantReadWriteLock lock;
    private final ReadLock readLock;
    private final WriteLock writeLock;
    /**
     * When non-null, runtimes also load status, tariff option and product period data starting at
     * this date; when null, only contract attributes, links and labels are loaded.
     */
    private final Date initialDate;

    /**
     * Only when true does init register this map for the five event types; otherwise cached
     * runtimes are not changed by events.
     */
    private final boolean realtime;
    /**
     * Keyed by contract id; putIfAbsent on insert keeps one runtime per contract that all callers
     * share.
     */
    private final ConcurrentReferenceHashMap<Integer, ContractRuntime> contractRuntimeMap;
    // Counts events taken by notify; changed only under the write lock.
    private volatile long eventCount;

    /**
     * Holder idiom: JVM class initialisation builds the singleton once, on the first getInstance
     * call, with no initial date, events on and no preload, so it fills on demand. If the
     * constructor throws, the error is logged and instance stays null.
     */
    static class InstanceHolder {
        final static ContractRuntimeMap instance;
        static {
            ContractRuntimeMap i = null;
            try {
                i = new ContractRuntimeMap( null, true, false);
            } catch (BGException e) {
                BGLogger.error(e.getMessage(), e);
            }
            instance = i;
        }
    }

    /**
     * Returns null when construction of the shared instance failed.
     */
    public static ContractRuntimeMap getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Registers for events and runs a full preload, so this constructor reads every contract
     * before returning.
     */
    public ContractRuntimeMap( Date initialDate) throws BGException {
        this( initialDate, true, true);
    }

    /**
     * Lock and map are assigned before init registers listeners, so they are ready if an event
     * reaches notify right after registration. preload logs its own exceptions, so a failed load
     * leaves a partly filled map instead of failing the constructor.
     */
    public ContractRuntimeMap( Date initialDate, boolean realtime, boolean preload) throws BGException {
        this.lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
        this.contractRuntimeMap = new ConcurrentReferenceHashMap<>( 512, ReferenceType.STRONG, ReferenceType.SOFT);

        this.initialDate = initialDate;
        this.realtime = realtime;

        getLogger().debug( "Initializing contractRuntimeMap");
        // Listeners are registered before preload, so events raised during preload are
        // delivered to this map.
        init();
        if (preload) {
            getLogger().debug( "Load contract data in contractRuntimeMap");
            preload();
        }

        getLogger().debug( "Initialization contractRuntimeMap completed");
    }

    /**
     * Registration is done under the write lock, so no loader inserts while listeners are being
     * added; the writeLock helper refuses a thread that holds only the read lock.
     */
    private void init()
        throws BGException
    {
        if (realtime) {
            writeLock(writeLock);
            try {
                final EventProcessor ep = EventProcessor.getInstance();
                ep.addListener(this, ContractTariffOptionChangedEvent.class);
                ep.addListener(this, ProductPeriodModifiedEvent.class);
                ep.addListener(this, ContractStatusChangedTopicEvent.class);
                ep.addListener(this, ContractStatusModifiedEvent.class);
                ep.addListener(this, ContractModifiedEvent.class);
            } finally {
                writeLock.unlock();
            }
        }
    }

    public ContractRuntime getContractRuntime( final ConnectionSet connectionSet, final Integer contractId)
        throws BGException
    {
        return getContractRuntime(connectionSet.getConnection(), contractId);
    }

    /**
     * A cached runtime is returned without opening any DAO. On a miss, DAOs are opened on the
     * caller's connection; the status, tariff option and product period DAOs are opened only when
     * initialDate is set, because newRuntime reads them only then. A contract missing from the
     * database yields null, not an exception; any exception is wrapped in BGException.
     */
    public ContractRuntime getContractRuntime( final Connection con, final Integer contractId)
        throws BGException
    {
        ContractRuntime runtime;

        runtime = contractRuntimeMap.get( contractId);
        if (runtime == null) {
            try (
                final ContractDao contractDao = new ContractDao( con, 0);)
            {
                final ContractLabelDao labelManager = new ContractLabelDao( con);

                if (initialDate != null) {
                    try (final ProductPeriodDao productPeriodDao = new ProductPeriodDao( con, 0);) {
                        final ContractStatusDao contractStatusDao = new ContractStatusDao( con);
                        final ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao( con);
                        runtime = getContractRuntime(contractDao, labelManager, contractStatusDao, contractTariffOptionDao, productPeriodDao,
                            contractId);
                    }
                } else {
                    runtime = getContractRuntime(contractDao, labelManager, null, null, null,
                        contractId);
                }
            } catch (Exception ex) {
                throw new BGException( ex);
            }
        }
        return runtime;
    }

    /**
     * Retries until a runtime is in the map or the contract is not found. Example: eventCount is 7
     * at the snapshot, and while the runtime is built notify applies a status change, making it 8;
     * the built runtime may lack that change, so it is dropped and the map is read instead, and if
     * nothing is there the loop builds again from newer data.
     */
    public ContractRuntime getContractRuntime( final ContractDao contractDao, final ContractLabelDao labelManager, final ContractStatusDao contractStatusDao,
        final ContractTariffOptionDao contractTariffOptionDao, final ProductPeriodDao productPeriodDao,
        final Integer contractId)
        throws Exception
    {
        ContractRuntime runtime;

        runtime = contractRuntimeMap.get(contractId);
        while (runtime == null) {
            // eventCount is volatile and read before any database query, so an event taken during
            // the load changes it.
            final long events = eventCount;
            final ContractRuntime newRuntime = newRuntime(contractDao, labelManager, contractStatusDao, contractTariffOptionDao, productPeriodDao,
                contractId);
            // A contract not found ends the loop and returns null rather than retrying.
            if(newRuntime == null) {
                break;
            }
            try {
                readLock.lock();
                // The read lock is taken for insertion, not the write lock: many loaders may
                // insert at once, but none may insert while notify holds the write lock and
                // applies an event, and a runtime built before an event was taken is rebuilt,
                // so a freshly built runtime cannot slip in beside an event it missed.
                // putIfAbsent keeps whichever runtime reached the map first, so all callers
                // share one runtime per contract.
                if (eventCount == events) {
                    runtime = contractRuntimeMap.putIfAbsent(contractId, newRuntime);
                    if (runtime == null) {
                        runtime = newRuntime;
                    }
                } else {
                    // Another loader may have inserted a runtime; if not, runtime stays null and
                    // the loop rebuilds.
                    runtime = contractRuntimeMap.get(contractId);
                }
            } finally {
                readLock.unlock();
            }
        }
        return runtime;
    }

    /**
     * Builds a runtime from current rows without inserting it; the one exception is a dependent
     * sub-contract, which loads and caches its super contract through getContractRuntime first, so
     * the super's runtime enters the map before the sub's.
     */
    private ContractRuntime newRuntime( final ContractDao contractDao, final ContractLabelDao labelManager, final ContractStatusDao contractStatusDao,
        final ContractTariffOptionDao contractTariffOptionDao, final ProductPeriodDao productPeriodDao,
        final int contractId)
        throws Exception
    {
        final Contract contract = contractDao.get( contractId);
        if (contract == null) {
            getLogger().warn("Contract ID#{} not found", contractId);
            return null;
        }

        final ContractRuntime runtime = new ContractRuntime( contractId);

        final int superContractId = contract.getSuperContractId();
        if (superContractId > 0) {
            // Если contract является зависимым субдоговором, устанавливаем ссылку на super contract

            // balance sub-account mode:0 => contract dependent
            if (contract.getBalanceSubMode() == 0 && superContractId != contractId) {
                // The self-id check above keeps a contract that names itself as super from
                // recursing into itself; a sub-contract with a balance sub-mode other than 0 gets
                // no super link here.
                final ContractRuntime superContractRuntime = getContractRuntime(contractDao, labelManager, contractStatusDao, contractTariffOptionDao, productPeriodDao, superContractId);
                runtime.setSuperContract(superContractRuntime);
            }
        } else if (contract.isSuper()) {
            // A super contract records its dependent sub-contract ids and its super flag.
            runtime.setDependSubContractIds(contract.getDependSubList());
            runtime.setSuper(true);
        }

        runtime.contractTitle = contract.getTitle();
        runtime.domainId = contract.getDomainId();
        runtime.contractGroups = contract.getGroups();
        runtime.contractMode = contract.getBalanceMode();
        runtime.faceType = contract.getPersonType();
        runtime.contractStatus = contract.getStatus();

        // The Connection overload always creates a label DAO, so labels are skipped only when a
        // caller of the public DAO overload passes null.
        if (labelManager != null) {
            runtime.contractLabelIds = labelManager.getContractLabelIds(contractId);
        }

        // The status, tariff option and product period DAOs are dereferenced only here, so callers
        // may pass null for them only when initialDate is null, as the Connection overload does.
        if (initialDate != null) {
            List<ContractStatus> statusList = contractStatusDao.getStatusList( contractId, initialDate);
            runtime.load(statusList, contractTariffOptionDao, productPeriodDao, initialDate, new GregorianCalendar());
        }

        return runtime;
    }

    @Override
    public void notify(final Event e, final EventListenerContext ctx)
          throws Exception
    {
        // Taking the write lock waits for every insertion in progress under the read lock, and
        // incrementing eventCount under it makes any loader that snapshotted before this event
        // discard its result. Handlers act only on runtimes already cached; an uncached contract
        // is built from the database later. Event types other than the five are only counted and
        // logged.
        writeLock.lock();
        try {
            eventCount++;
            getLogger().info( "Taked event: {}", e);

            if (e instanceof ContractStatusChangedTopicEvent) {
                onContractStatusChanged( (ContractStatusChangedTopicEvent) e);
            } else if (e instanceof ContractStatusModifiedEvent) {
                onContractStatusModified( (ContractStatusModifiedEvent) e);
            } else if (e instanceof ContractTariffOptionChangedEvent) {
                onContractTariffOptionChanged( (ContractTariffOptionChangedEvent) e);
            } else if (e instanceof ProductPeriodModifiedEvent) {
                onProductPeriodModified( (ProductPeriodModifiedEvent) e);
            } else if( e instanceof ContractModifiedEvent)
               onContractModified((ContractModifiedEvent) e, ctx);
       } finally {
            writeLock.unlock();
        }
    }

    private void onContractModified(final ContractModifiedEvent contractModifiedEvent, final EventListenerContext ctx)
                    throws Exception
    {
       updateContractRuntime(ctx, contractModifiedEvent.getContractId());
    }

    /**
     * Re-reads the contract and its labels and overwrites the cached runtime's attributes in place
     * under the runtime's own lock; does nothing when the contract is not cached. moduleIds is
     * reset to null. A read error is logged and, when the contract could not be read, leaves the
     * runtime unchanged.
     */
    public void updateContractRuntime(final ServerContext ctx, final int contractId) throws Exception{
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Updating runtime for contract ID#{}", contractId);
        }

        ContractRuntime runtime = contractRuntimeMap.get(contractId);
        if (runtime == null) {
            return;
        }

        Connection con = ctx.getConnection();
        runtime.internalLock();
        try {
            Contract contract = null;
            // Starts as an empty list, so if the contract read succeeds but the label read throws,
            // the runtime's labels become empty.
            List<Integer> contractLabelIds = new ArrayList<>();
            try {
                contract = ContractDao.getContract(con, contractId);
                contractLabelIds = new ContractLabelDao(con).getContractLabelIds(contractId);
            } catch (Exception e) {
                getLogger().error(e.getMessage());
            }
            if (contract == null){
                getLogger().error("Contract ID#{} is absent in DB", contractId);
                return;
            }

            runtime.contractTitle = contract.getTitle();
            runtime.domainId = contract.getDomainId();
            runtime.contractGroups = contract.getGroups();
            runtime.contractMode = contract.getBalanceMode();
            runtime.faceType = contract.getPersonType();
            runtime.contractStatus = contract.getStatus();
            runtime.moduleIds = null;
            runtime.contractLabelIds = contractLabelIds;

            final int superContractId = contract.getSuperContractId();
            if (superContractId > 0) {
                // Если contract является субдоговором, устанавливаем ссылку на super contract

                if (superContractId != runtime.contractId) {
                    // balance sub-account mode:0 => contract dependent
                    if (contract.getBalanceSubMode() == 0) {
                        // When called from notify this thread already holds the write lock; a
                        // ReentrantReadWriteLock lets the write holder also take the read lock, so
                        // the nested insert does not block, and eventCount was incremented before
                        // the loader's snapshot, so the counts match.
                        final ContractRuntime superContractRuntime = getContractRuntime(ctx.getConnectionSet(), superContractId);
                        runtime.setSuperContract(superContractRuntime);
                    } else {
                        // A sub-contract that is not balance-dependent only records the super id.
                        runtime.independentSuperContractId = superContractId;
                    }
                }
                // A sub-contract keeps no dependent list, so any earlier one is cleared.
                runtime.setDependSubContractIds(null);
            } else if (contract.isSuper()) {
                runtime.setDependSubContractIds(contract.getDependSubList());
                runtime.setSuper(true);
            } else {
                // A plain contract also loses any earlier dependent list.
                runtime.setDependSubContractIds(null);
            }
        } finally {
            runtime.internalUnlock();
            if( getLogger().isDebugEnabled())
                getLogger().debug("Updating completed");
        }
    }

    /**
     * Replaces only the current status code; the dated status list is handled by
     * onContractStatusModified.
     */
    private void onContractStatusChanged( final ContractStatusChangedTopicEvent e) {
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime == null) {
            return;
        }

        ContractStatus contractStatus = e.getStatus();
        runtime.contractStatus = contractStatus.getStatus();
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("New contract status {}", contractStatus.getStatus());
        }
    }

    /**
     * Removes the old status interval and then applies the new one, so an edit that changes dates
     * moves the entry. Each list call's result is assigned back to the runtime. A runtime without
     * a status list, as when no initial date was used, is left as is.
     */
    private void onContractStatusModified(final ContractStatusModifiedEvent e) {
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime == null) {
            return;
        }

        ContractStatus oldContractStatus = e.getOldContractStatus();
        ContractStatus newContractStatus = e.getNewContractStatus();

        // One calendar is reused for the four date-to-millis conversions.
        final Calendar utilCalendar = new GregorianCalendar();

        runtime.internalLock();
        try {
            if ( oldContractStatus != null) {
                long millisFrom = TimeUtils.convertDateToMillisFrom( utilCalendar, oldContractStatus.getDateFrom());
                long millisTo = TimeUtils.convertDateToMillisTo( utilCalendar, oldContractStatus.getDateTo());
                ContractStatusList2 contractStatuses = runtime.contractStatuses;
                if ( contractStatuses != null) {
                    runtime.contractStatuses = contractStatuses.remove( oldContractStatus.getId(),
                        millisFrom, millisTo, oldContractStatus.getStatus());
                }
            }

            if ( newContractStatus != null) {
                long millisFrom = TimeUtils.convertDateToMillisFrom( utilCalendar, newContractStatus.getDateFrom());
                long millisTo = TimeUtils.convertDateToMillisTo( utilCalendar, newContractStatus.getDateTo());
                ContractStatusList2 contractStatuses = runtime.contractStatuses;
                if ( contractStatuses != null) {
                    runtime.contractStatuses = contractStatuses.update( newContractStatus.getId(),
                        millisFrom, millisTo, newContractStatus.getStatus());
                }
            }
        } finally {
            runtime.internalUnlock();
        }

        if (getLogger().isDebugEnabled() && runtime.contractStatuses != null) {
            getLogger().debug("New contract status list:\n" + runtime.contractStatuses);
        }
    }

    /**
     * State 1 adds an interval, 2 and 3 update it, 4 removes it; any other state is ignored.
     */
    private void onContractTariffOptionChanged( final ContractTariffOptionChangedEvent e) {
        switch( e.getState()) {
            case 1:
                onTariffOptionActivated( e, false);
                break;
            case 2:
                onTariffOptionDeactivated( e);
                break;
            case 3:
                onTariffOptionActivated( e, true);
                break;
            case 4:
                onTariffOptionDeleted( e);
        }
    }

    /**
     * Bounds are converted to millis: a missing bound is passed as 0, and the end is made
     * inclusive by subtracting 1 ms, so an end of 00:00:00.000 on one day becomes 23:59:59.999 on
     * the day before.
     */
    private void onTariffOptionActivated( final ContractTariffOptionChangedEvent e, final boolean reactivated) {
        ContractRuntime runtime = contractRuntimeMap.get( e.getContractId());
        if (runtime == null) {
            return;
        }

        final ContractTariffOption tariffOption = e.getContractTariffOption();

        final Date from = tariffOption.getTimeFrom();
        final Date to = tariffOption.getTimeTo();
        final long timeFrom = from != null ? from.getTime() : 0;
        final long timeTo = to != null ? to.getTime() - 1 : 0;

        if (getLogger().isDebugEnabled()) {
            getLogger().debug( "Tariff option was activated: " + tariffOption.getOptionId() +
                " " + TimeUtils.format( new Date(timeFrom),"dd.MM.yyyy HH:mm:ss.S") +
                " - " + TimeUtils.format( new Date(timeTo),"dd.MM.yyyy HH:mm:ss.S"));
        }

        runtime.internalLock();
        try {
            ContractTariffOptionList tariffOptions = runtime.tariffOptions;
            if (tariffOptions != null) {
                // With reactivated true the entry keyed by option id and entry id is updated
                // instead of a second one being added.
                if (reactivated) {
                    runtime.tariffOptions = tariffOptions.update(
                            tariffOption.getOptionId(), tariffOption.getId(), timeFrom, timeTo);
                } else {
                    runtime.tariffOptions = tariffOptions.add( tariffOption.getOptionId(),
                            tariffOption.getId(), timeFrom, timeTo);
                }
            }
        } finally {
            runtime.internalUnlock();
        }
    }

    /**
     * Uses the same bound conversion as activation and updates the entry with the event's interval
     * instead of removing it.
     */
    private void onTariffOptionDeactivated( final ContractTariffOptionChangedEvent e) {
        ContractRuntime runtime = contractRuntimeMap.get( e.getContractId());
        if (runtime == null) {
            return;
        }

        final ContractTariffOption tariffOption = e.getContractTariffOption();

        final Date from = tariffOption.getTimeFrom();
        final Date to = tariffOption.getTimeTo();
        final long timeFrom = from != null ? from.getTime() : 0;
        final long timeTo = to != null ? to.getTime() - 1 : 0;

        runtime.internalLock();
        try {
            ContractTariffOptionList tariffOptions = runtime.tariffOptions;
            if (tariffOptions != null) {
                runtime.tariffOptions = tariffOptions.update(
                        tariffOption.getOptionId(), tariffOption.getId(), timeFrom, timeTo);
            }
        } finally {
            runtime.internalUnlock();
        }
    }

    /**
     * Removes the entry matching the option id, entry id and converted interval.
     */
    private void onTariffOptionDeleted( final ContractTariffOptionChangedEvent e) {
        ContractRuntime runtime = contractRuntimeMap.get( e.getContractId());
        if (runtime == null) {
            return;
        }

        final ContractTariffOption tariffOption = e.getContractTariffOption();

        final Date from = tariffOption.getTimeFrom();
        final Date to = tariffOption.getTimeTo();
        final long timeFrom = from != null ? from.getTime() : 0;
        final long timeTo = to != null ? to.getTime() - 1 : 0;

        runtime.internalLock();
        try {
            ContractTariffOptionList tariffOptions = runtime.tariffOptions;
            if (tariffOptions != null) {
                runtime.tariffOptions = tariffOptions.remove( tariffOption.getOptionId(),
                    tariffOption.getId(), timeFrom, timeTo);
            }
        } finally {
            runtime.internalUnlock();
        }
    }

    /**
     * The runtime applies the period change itself; this method only holds its lock around the
     * call.
     */
    private void onProductPeriodModified( final ProductPeriodModifiedEvent e) {
        ContractRuntime runtime = contractRuntimeMap.get( e.getContractId());
        if (runtime == null) {
            return;
        }

        runtime.internalLock();
        try {
           runtime.updateProductPeriods( e);
        } finally {
            runtime.internalUnlock();
        }
    }

    @Override
    public String toString()
    {
        // Identity-based, so it does not reflect the map's contents.
        return getClass().getSimpleName() + "@" + System.identityHashCode( this);
    }

    /**
     * Bit mask of contract groups already prefetched; -1 marks all groups. Read and written only
     * inside the synchronized prefetch.
     */
    private long fetchedGroups = 0L;

    /**
     * Adds bare runtimes (no status, tariff option or product period data) for uncached contracts
     * in the requested groups, then sets module ids. A group mask of 0 means all groups; ~0 is an
     * int widened to long -1, so all 64 bits are set. Example: after an earlier call marked groups
     * 0b0011, a call with 0 gives ~0 ^ 0b0011, which leaves only the groups not yet fetched.
     */
    public synchronized void prefetch(final ConnectionSet connectionSet, long groups) throws Exception {
        getLogger().info("Starting prefetching ContractRuntimeMap.");
        long time = System.currentTimeMillis();

        if (groups != 0 || fetchedGroups != 0) {
            if (groups == 0) {
                // Если не задана, маска, включаем все группы
                groups = ~0;
            }

            // Отсеиваем обработанные группы
            groups = groups ^ fetchedGroups;

            // Nothing left to fetch: the requested groups equal those already fetched.
            if (groups == 0) {
                // выходим
                return;
            }
        }

        try (
            final ContractDao contractDao = new ContractDao( connectionSet.getConnection(), 0);
        ) {
           final ContractFilters contractFilters = new ContractFilters().setFaceType(-1).setGroupMask(groups)
               .setSubContracts(true);

           // A dependent sub-contract whose super runtime is not yet in the map is skipped here,
           // not loaded, and gets its runtime on demand later.
           final List<Contract> contractList = contractDao.list( contractFilters, null, "scid", null);
           for (Contract contract : contractList) {
              final int contractId = contract.getId();
              if (contractRuntimeMap.containsKey(contractId)) {
                    // Пропускаем, если contractRuntime есть в кеше
                    continue;
              }

              final ContractRuntime newRuntime = new ContractRuntime( contract.getId());

              final int superContractId = contract.getSuperContractId();
              if (superContractId > 0) {
                 // Если contract является зависимым субдоговором, устанавливаем ссылку на super contract

                    // balance sub-account mode:0 => contract dependent
                    if (contract.getBalanceSubMode() == 0 && superContractId != contractId) {
                        final ContractRuntime superContractRuntime = contractRuntimeMap.get(superContractId);
                        if (superContractRuntime == null) {
                            continue;
                        }
                        newRuntime.setSuperContract(superContractRuntime);
                    }
              } else if (contract.isSuper()) {
                 // Если contract является супердоговором, устанавливаются зависимые субдоговоры

                 newRuntime.setDependSubContractIds(contract.getDependSubList());
              }

              newRuntime.contractTitle = contract.getTitle();
              newRuntime.domainId = contract.getDomainId();
              newRuntime.contractGroups = contract.getGroups();
              newRuntime.contractMode = contract.getBalanceMode();
              newRuntime.faceType = contract.getPersonType();
              newRuntime.contractStatus = contract.getStatus();
              newRuntime.moduleIds = null;

              // putIfAbsent under the read lock keeps any runtime a loader inserted meanwhile and
              // cannot run while notify holds the write lock.
              try {
                 readLock.lock();
                 contractRuntimeMap.putIfAbsent(contractId, newRuntime);
              } finally {
                 readLock.unlock();
              }
           }
           contractList.clear();
        }

        // Теперь после того, как получен список договоров, выбираем список всех идентификаторов mid.

        final ContractModuleManager contractModuleManager = new ContractModuleManager(connectionSet.getConnection());
        // The module map covers contracts in all groups; only cached runtimes whose module ids are
        // not yet fetched receive them.
        for (Map.Entry<Integer, Set<Integer>> e : contractModuleManager.getContractModuleMap().entrySet()) {
           final ContractRuntime runtime = contractRuntimeMap.get(e.getKey());
           if (runtime != null && !runtime.isModuleIdsFetched()) {
              runtime.setModuleIds(e.getValue());
           }
        }

        // groups is 0 here only when both it and fetchedGroups were 0 on entry, since the other
        // paths either set bits or returned; that full fetch marks every group done.
        if (groups == 0) {
            fetchedGroups = -1;
        } else {
            fetchedGroups |= groups;
        }

        getLogger().info("Prefetching ContractRuntimeMap done for " + (System.currentTimeMillis() - time) + " ms.");
    }

   /**
    * Loads in passes, each with one query for all contracts instead of one per contract:
    * contracts, super links, module ids, labels, and when initialDate is set, status lists, tariff
    * options and product periods. It uses its own connection, closed by the try block. On an
    * exception the error is logged and the map keeps whatever passes completed.
    */
   private void preload() {
        getLogger().info("Start loadContracts");

        int contractCount = 0;
        long start = System.currentTimeMillis();

        try (
            final Connection con = Setup.getSetup().getDBConnection();
            final ContractDao contractDao = new ContractDao( con, 0);
        ) {
            final ContractFilters contractFilters = new ContractFilters().setFaceType( -1).setSubContracts( true);

            getLogger().debug( "Load contract list");

            // Sub-contracts are set aside because their super runtime may not exist yet in the
            // first pass; linking them in a second pass makes the list order irrelevant.
            Map<Integer, Contract> contractSuperMap = new HashMap<>();

            final List<Contract> contractList = contractDao.list( contractFilters, null, "scid", null);
            for (Contract contract : contractList) {
                final int contractId = contract.getId();
                ContractRuntime runtime = new ContractRuntime( contractId);

                runtime.contractTitle = contract.getTitle();
                runtime.domainId = contract.getDomainId();
                runtime.contractGroups = contract.getGroups();
                runtime.contractMode = contract.getBalanceMode();
                runtime.faceType = contract.getPersonType();
                runtime.contractStatus = contract.getStatus();
                runtime.moduleIds = null;
                if (initialDate != null) {
                    runtime.setPeriodDataStart(initialDate.getTime());
                }

                if (contract.isSuper()) {
                   // Если contract является супердоговором, устанавливаются зависимые субдоговоры

                   runtime.setSuper(true);
                   runtime.setDependSubContractIds( contract.getDependSubList());
                }

                // Plain put is used because no loader can reach this map until the
                // constructor returns.
                contractRuntimeMap.put( contractId, runtime);

                if (contract.getSuperContractId() > 0) {
                   contractSuperMap.put( contractId, contract);
                }

                ++contractCount;
            }

            for (Map.Entry<Integer, Contract> e : contractSuperMap.entrySet()) {
                final ContractRuntime runtime = contractRuntimeMap.get( e.getKey());
                if (runtime == null) {
                    continue;
                }

                // balance sub-account mode:0 => contract dependent
                final int superContractId = e.getValue().getSuperContractId();
                // Only balance-dependent sub-contracts that do not name themselves are linked; a
                // super id with no runtime leaves the sub unlinked.
                if (e.getValue().getBalanceSubMode() == 0 && superContractId != e.getKey()) {
                   final ContractRuntime superContractRuntime = contractRuntimeMap.get(superContractId);
                   if (superContractRuntime != null) {
                         runtime.setSuperContract( superContractRuntime);
                   }
                }
            }

            getLogger().debug( "Set contract moduleIds");
            for (Map.Entry<Integer, Set<Integer>> e : new ContractModuleManager(con).getContractModuleMap().entrySet()) {
                final ContractRuntime runtime = contractRuntimeMap.get( e.getKey());
                if( runtime != null && !runtime.isModuleIdsFetched()) {
                    runtime.moduleIds = e.getValue();
                }
            }

            getLogger().debug( "Set contract labelIds");
            for (Map.Entry<Integer, List<Integer> > e : new ContractLabelDao(con).getContractListWithLabels().entrySet()) {
                final ContractRuntime runtime = contractRuntimeMap.get( e.getKey());
                if( runtime != null) {
                    runtime.contractLabelIds = e.getValue();
                }
            }

            if( initialDate != null) {
                getLogger().debug( "Set contract statusList");
                for (Map.Entry<Integer, List<ContractStatus>> e : new ContractStatusDao(con).getContractStatusListMap( initialDate).entrySet()) {
                    final ContractRuntime runtime = contractRuntimeMap.get( e.getKey());
                    if( runtime != null) {
                        // The status list is built from the statuses read from initialDate, with
                        // that date as a calendar.
                        runtime.contractStatuses =
                           new ContractStatusList2( e.getValue(), TimeUtils.convertDateToCalendar( initialDate));
                    }
                }

               getLogger().debug( "Set contract tariffOptions");
               for (Map.Entry<Integer, ContractTariffOptionList> e : new ContractTariffOptionDao( con).getContractRealtimeTariffOptionListMap( initialDate).entrySet()) {
                  final ContractRuntime runtime = contractRuntimeMap.get( e.getKey());
                  if( runtime != null) {
                     runtime.tariffOptions = e.getValue();
                  }
               }

               getLogger().debug( "Set contract productPeriods");
               try (
                   final ProductPeriodDao productPeriodDao = new ProductPeriodDao( con, 0);
               ) {
                   for (Map.Entry<Integer, List<ProductPeriod>> e : productPeriodDao.contractProductPeriodListMap( initialDate).entrySet()) {
                       final ContractRuntime runtime = contractRuntimeMap.get( e.getKey());
                       if (runtime != null) {
                           final List<ProductPeriod> fullProductPeriodList = e.getValue();
                           // Contract-level periods are those with account id 0; the full list,
                           // including account periods, is kept separately.
                           runtime.contractProductPeriodItemList =
                            ProductPeriodRuntimeList.newInstance(
                                fullProductPeriodList.stream()
                                    .filter(a -> a.getAccountId() == 0).toList());
                           runtime.productPeriodItemList =
                                ProductPeriodRuntimeList.newInstance( fullProductPeriodList);
                       }
                   }
               }
            }
        } catch ( Exception ex) {
            logError( ex);
        }

        // Elapsed time is whole seconds rounded down and raised to 1 when zero, so the speed
        // division never divides by zero: 800 ms gives 0 and becomes 1, and 2500 ms gives 2.
        long time = (System.currentTimeMillis() - start) / 1000;
        time = time == 0? 1: time;

      // Speed is contracts per second, rounded half-up to two places: 1000 contracts in 3 s logs
      // 333.33.
      getLogger().info( "Finish loadContracts (load contract: {}; time: {}s; speed: {}c/s )", contractCount, time,
          BigDecimal.valueOf( contractCount).divide( BigDecimal.valueOf( time), 2, RoundingMode.HALF_UP).toPlainString());
   }

   /**
    * A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so a thread holding only
    * the read lock would block forever here; it throws instead. A thread holding the write lock as
    * well may proceed, since the write lock is reentrant.
    */
   private void writeLock(final WriteLock writeLock) throws BGException {
      if (lock.getReadHoldCount() > 0) {
         getLogger().error("lock.getReadHoldCount() > 0");
         if (lock.getWriteHoldCount() == 0) {
            getLogger().error("lock.getWriteHoldCount() == 0");
            throw new BGException("lock.getReadHoldCount() > 0");
         }
      }

      writeLock.lock();
   }
}
