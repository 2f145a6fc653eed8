/*
 * Web-service endpoint for contract reserves and the reserve-type directory, delegating to
 * ReserveDao and ReserveTypeDao built on getConnection(). Writes that change a reserve amount ask
 * the DAO to recalculate the contract's reserve total. Only while the static
 * ReserveDao.flagReserve is set do they also queue a ContractBalanceChangedEvent after commit. A
 * reserve type cannot be deleted while any reserve refers to it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.model.Period;

/**
 * СЕРВИС-РЕАЛИЗАЦИЯ ИНТЕРФЕЙСА {@linkplain ReserveService}
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService")
public class ReserveServiceImpl extends AbstractService implements ReserveService {

	private ReserveDao reserveDao;


	private ReserveTypeDao reserveTypeDao;

	/**
	 * Both getters return a DAO bound to the connection from getConnection() and store it in the
	 * matching field.
	 */
	private ReserveDao getReserveDao() {
		return Optional.ofNullable(reserveDao).orElse(reserveDao = new ReserveDao(getConnection()));
	}

	private ReserveTypeDao getReserveTypeDao() {
		return Optional.ofNullable(reserveTypeDao).orElse(reserveTypeDao = new ReserveTypeDao(getConnection()));
	}

	@Override
	public List<Reserve> reserveList(int contractId, Period period, int reserveMembers) throws BGException {
		return tryReturn(() -> getReserveDao().getReserveList(contractId, period, reserveMembers));
	}

	@Override
	public int updateReserve(Reserve reserve) throws BGException {
		return tryReturn(() -> {
			// The change is computed before the update overwrites the stored sum. A new reserve
			// (id < 1) counts its whole sum, and an edit counts the new sum minus the stored one,
			// e.g. stored 200 and new 150 gives -50.
			BigDecimal sumChange = reserve.getId() < 1 ? reserve.getSum() : reserve.getSum().subtract(getReserveDao().get(reserve.getId()).getSum());
			getReserveDao().update(reserve);
			// An edit that leaves the sum unchanged skips both the recalculation and the event.
			if (sumChange.compareTo(BigDecimal.ZERO) != 0) {
				getReserveDao().recalculationSumReserve(reserve.getContractId());
				if(ReserveDao.flagReserve){
					EventProcessor.getInstance().publishAfterCommit(new ContractBalanceChangedEvent(reserve.getContractId(), 5, new Date(), sumChange));
				}
			}
			return reserve.getId();
		});
	}
	
	@Override
	public void closeReserve(int reserveId) throws BGException{
		tryCall(() -> {
			 // Only when the DAO reports that the reserve was closed is the reserve reloaded for
			 // its contract and sum. The event carries the reserve's full sum with code 6, while
			 // updateReserve uses code 5.
			 if (getReserveDao().closeReserve(reserveId)) {
				Reserve reserve = getReserveDao().get(reserveId);
				getReserveDao().recalculationSumReserve(reserve.getContractId());
				if(ReserveDao.flagReserve){
					EventProcessor.getInstance().publishAfterCommit(new ContractBalanceChangedEvent(reserve.getContractId(), 6, new Date(), reserve.getSum()));
				}
			 }
		});
	}
	
	
	@Override
	public BigDecimal reserveSum(int contractId) throws BGException{
		return tryReturn(() -> getReserveDao().getReserveSum(contractId));	
	}

	@Override
	public ReserveType reserveTypeGet(int id) throws BGException {
		return tryReturn(()-> getReserveTypeDao().getDirectoryItem(id));
	}

	@Override
    public List<ReserveType> reserveTypeList(boolean used) throws BGException{
		// used = true asks the DAO for the filtered list; false returns the whole directory.
		return tryReturn(()-> used ? getReserveTypeDao().list(used) : getReserveTypeDao().directoryItems());
	}

	@Override
	public int reserveTypeUpdate(ReserveType reserveType) throws BGException {
		return tryReturn(()->getReserveTypeDao().updateDirectoryItem(reserveType).getId());
	}

	@Override
	public int reserveTypeDelete(int reserveTypeId) throws BGException {
		return tryReturn(() ->{
			// Deletion is refused with a user message while any reserve still uses this type.
			if(getReserveDao().isUseReserveType(reserveTypeId)){
				throw new BGMessageException("Данный тип резерва не был удален, так как есть резервы с таким типом.");
			}
			return getReserveTypeDao().deleteDirectoryItem(reserveTypeId);
		});
	}
}
