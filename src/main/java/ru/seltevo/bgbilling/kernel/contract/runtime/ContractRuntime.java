package ru.seltevo.bgbilling.kernel.contract.runtime;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList2;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;

/**
 * Договор в памяти сервера ({@link ContractRuntimeMap}): его данные, связь с супердоговором и, если
 * карта загружает периоды, статусы, тарифные опции и периоды абонирования продуктов с начальной
 * даты. Изменения договора выполняются под {@link #lock()}, данные договора меняются под
 * {@link #internalLock()}. Договор передаётся и в блокировку и разблокировку услуг модулей по
 * балансу (lockService и unlockService {@link seltevo.billing.server.ApplicationModule}).
 */
public class ContractRuntime
{
	public final int contractId;

	/**
	 * Volatile makes each write visible to other threads. It does not make several fields change
	 * together; that needs internalLock.
	 */
	public volatile String contractTitle;
	public volatile int domainId;
	public volatile long contractGroups;
	public volatile int contractMode;
	public volatile int faceType;
	public volatile int contractStatus;
	public volatile List<Integer> contractLabelIds;
	/** Модули договора; null - не прочитаны. */
	public volatile Set<Integer> moduleIds;
	/** Код супердоговора субдоговора с независимым балансом. */
	public volatile int independentSuperContractId;

	public volatile ContractStatusList2 contractStatuses;
	public volatile ContractTariffOptionList tariffOptions;
	/** Периоды абонирования продуктов договора (не аккаунтов). */
	public volatile ProductPeriodRuntimeList contractProductPeriodItemList;
	/** Периоды абонирования всех продуктов договора и его аккаунтов. */
	public volatile ProductPeriodRuntimeList productPeriodItemList;

	private volatile ContractRuntime superContract;
	private volatile Set<Integer> dependSubContractIds;
	private volatile boolean superContractFlag;
	private volatile long periodDataStart;

	/**
	 * Two separate reentrant locks. Each lock call must be matched by an unlock in the same
	 * thread, or ReentrantLock throws IllegalMonitorStateException.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final ReentrantLock internalLock = new ReentrantLock();

	public ContractRuntime( int contractId )
	{
		this.contractId = contractId;
	}

	/**
	 * Блокирует договор для изменения (повторно - в том же потоке).
	 */
	public void lock()
	{
		lock.lock();
	}

	public void unlock()
	{
		lock.unlock();
	}

	/**
	 * Блокировка данных договора при их обновлении.
	 */
	void internalLock()
	{
		internalLock.lock();
	}

	void internalUnlock()
	{
		internalLock.unlock();
	}

	void setSuperContract( ContractRuntime superContract )
	{
		this.superContract = superContract;
	}

	/**
	 * @param dependSubList коды через запятую или null
	 */
	void setDependSubContractIds( String dependSubList )
	{
		// A null list leaves the field null rather than an empty set.
		this.dependSubContractIds = dependSubList != null ? Utils.toIntegerSet( dependSubList ) : null;
	}

	void setSuper( boolean superContract )
	{
		this.superContractFlag = superContract;
	}

	boolean isModuleIdsFetched()
	{
		return moduleIds != null;
	}

	void setModuleIds( Set<Integer> moduleIds )
	{
		this.moduleIds = moduleIds;
	}

	void setPeriodDataStart( long periodDataStart )
	{
		this.periodDataStart = periodDataStart;
	}

	/**
	 * Загружает статусы statusList, тарифные опции и периоды абонирования продуктов, действующие с
	 * даты initialDate.
	 */
	void load( List<ContractStatus> statusList, ContractTariffOptionDao contractTariffOptionDao, ProductPeriodDao productPeriodDao,
			   Date initialDate, Calendar calendar )
		throws Exception
	{
		// Moves the caller's calendar to initialDate, and it stays there after the call.
		calendar.setTime( initialDate );
		contractStatuses = new ContractStatusList2( statusList, calendar );
		tariffOptions = contractTariffOptionDao.getContractRealtimeTariffOptionList( contractId, initialDate );
		// One read gives all periods of the contract and its accounts. The contract-only list is
		// filtered from it by account 0.
		List<ProductPeriod> periods = productPeriodDao.list( -1, contractId, 0, true, initialDate, null, false );
		productPeriodItemList = ProductPeriodRuntimeList.newInstance( periods );
		contractProductPeriodItemList = ProductPeriodRuntimeList.newInstance( periods.stream().filter( a -> a.getAccountId() == 0 ).toList() );
		periodDataStart = initialDate.getTime();
	}

	/**
	 * Переносит в загруженные периоды абонирования изменение периода из события.
	 */
	void updateProductPeriods( ProductPeriodModifiedEvent e )
	{
		ProductPeriod oldPeriod = e.getOldProductPeriod();
		ProductPeriod newPeriod = e.getNewProductPeriod();
		// Before load, the lists are null and the event is not applied.
		if( productPeriodItemList != null )
		{
			productPeriodItemList = productPeriodItemList.update( oldPeriod, newPeriod );
		}
		if( contractProductPeriodItemList != null )
		{
			// Only periods with account 0 reach the contract-only list. For an account period,
			// null is passed in its place.
			contractProductPeriodItemList = contractProductPeriodItemList.update( oldPeriod != null && oldPeriod.getAccountId() == 0 ? oldPeriod : null,
																				  newPeriod != null && newPeriod.getAccountId() == 0 ? newPeriod : null );
		}
	}
}
