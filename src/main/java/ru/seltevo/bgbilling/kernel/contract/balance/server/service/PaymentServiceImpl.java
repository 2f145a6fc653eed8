/*
 * Web-service endpoint that records, edits and deletes contract payments, and maintains payment
 * types and per-payment info records. Storage goes through DAOs built on the service connection
 * from getConnection(). Payment writes follow one order: validate the input and closed-period
 * rules, write through the DAO, commit, recompute the contract balance with BalanceUtils, then
 * queue events with publishAfterCommit. paymentUpdate can split one new payment across several
 * contracts from a distribution string, saving and committing one copy per contract. Read and
 * directory calls delegate directly to a DAO, and most are wrapped in tryReturn or tryCall.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentInfo;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentInfoDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * СЕРВИС-РЕАЛИЗАЦИЯ ИНТЕРФЕЙСА {@linkplain PaymentService}
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService")
public class PaymentServiceImpl extends AbstractService implements PaymentService {

	/**
	 * These start as null and are assigned by the private getters at the end of the class.
	 */
	private PaymentDao paymentDao = null;
	private PaymentTypeDao paymentTypeDao = null;
	private PaymentInfoDao paymentInfoDao = null;

    @Override
	public Payment paymentGet(int paymentId) throws BGException {
		return tryReturn(() -> getPaymentDao().get(paymentId));
	}

    @Override
	public SearchResult<Payment> paymentList(int contractId, Period period, int members) throws BGException {
		return tryReturn(() -> getPaymentDao().getPaymentList(contractId, period, members));
	}

	@Override
	public int paymentDelete(int contractId, int paymentId)
			throws BGException {
		return tryReturn(() -> {
			// Stays 0 when no payment has the given id; in that case nothing is checked, committed
			// or published.
			int result = 0;
			try(BalanceUtils bu = new BalanceUtils(getConnection())){
				PaymentDao paymentDao = getPaymentDao();
				Payment payment = paymentDao.get(paymentId);
				if(payment != null){
					Calendar closedDate = null;
					// When the closed-period check is enabled for this action, module and user,
					// deleting a payment dated inside the closed period is rejected before any row
					// is removed.
					if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeleteContractPayment",moduleId, userId)) != null) {
						ClosedDateChecker.checkDatesForDelete(closedDate, payment.getDate());
					}
					result = paymentDao.delete(paymentId);
					
					// The commit comes before the balance recomputation, so the removal is
					// persisted first; both events are queued to fire after the commit.
					getConnection().commit();
					
					bu.updateBalance(payment.getDate(),payment.getContractId());
										
					context.publishAfterCommit(new PaymentDeletedEvent(userId, payment));										
					// The reported change is the negated payment sum, e.g. deleting a 100.00
					// payment reports -100.00. Code 3 is the same code paymentUpdate passes.
					context.publishAfterCommit(new ContractBalanceChangedEvent(payment.getContractId(), 3, payment.getSum().negate()));
				}
			}
			return result;
		});
	}

   @Override
    public List<Integer> paymentUpdate(Payment payment, String distribution) throws BGException{
        return tryReturn(() -> {
            List<Integer> list = new ArrayList<>();
            // The caller-supplied user is replaced with the session user.
            payment.setUserId(userId);
            // Ids 0 and -1 both count as a new payment, since later tests use id <= 0. An id below
            // -1, a missing date, or a non-positive contract or type id is rejected.
            if (payment.getId() < -1 || payment.getDate() == null
                    || payment.getContractId() <= 0 || payment.getTypeId() <= 0) {
                throw new BGIllegalArgumentException();
            }

            // Unless allow.future.payment is set to a non-zero value, a payment dated after the
            // current moment is refused.
            if (getSetup().getInt("allow.future.payment", 0) == 0 && TimeUtils.dateBefore(new java.util.Date(), payment.getDate())) {
                throw new BGMessageException("Запрещены приходы с датой позднее текущей");
            }

            Contract contract = null;
            Date oldDate = null;
            Payment oldPayment = null;

            PaymentDao paymentDao = getPaymentDao();

            // For an edit, the stored payment supplies the old date and sum, and moving the
            // payment to another contract is refused. If no stored row is found, oldDate and
            // oldPayment stay null.
            if (payment.getId() > 0) {
                oldPayment = paymentDao.get(payment.getId());
                if (oldPayment != null) {
                    if (payment.getContractId() != oldPayment.getContractId()) {
                        throw new BGMessageException("Изменение договора запрещено!");
                    }

                    oldDate = oldPayment.getDate();
                }
            }

            List<DistributeData> paymentDistribution = new ArrayList<>();
            try (ContractDao contractDao = new ContractDao(getConnection(), 0)) {
                contract = contractDao.get(payment.getContractId());
                if (contract == null) {
                    throw new BGMessageException(String.format("Не найден договор по ID=%s для добавления платежа!", payment.getContractId()));
                }

                // With allow.closed.payment = 1, the contract validity-period checks below are
                // skipped.
                boolean allowClosedPayment = getSetup().getInt("allow.closed.payment", 0) == 1;

                // A distribution is honoured only for new payments. Each pair is contractId:sum,
                // e.g. "15:250.00" sends 250.00 to contract 15. Pairs that do not split into
                // exactly two tokens are ignored, and zero or unparsable sums are skipped before
                // the contract lookup. When a distribution applies, only the target contracts'
                // periods are checked, not the main contract's.
                if (payment.getId() <= 0 && Utils.notBlankString(distribution)) {
                    for (String pair : Utils.toList(distribution)) {
                        String[] tokens = pair.split("\\:");
                        if (tokens.length == 2) {
                            int contractId = Utils.parseInt(tokens[0]);
                            DistributeData data = new DistributeData();
                            data.summa = Utils.parseBigDecimal(tokens[1], BigDecimal.ZERO);
                            if (BigDecimal.ZERO.compareTo(data.summa) == 0) continue;

                            paymentDistribution.add(data);
                            data.contract = contractDao.get(contractId);
                            if (data.contract == null) {
                                throw new BGMessageException("Не найден договор с кодом " + contractId);
                            } else if (!allowClosedPayment && !TimeUtils.dateInRange(payment.getDate(), data.contract.getDateFrom(), data.contract.getDateTo())) {
                                throw new BGMessageException("Договор " + data.contract.getTitle()
                                        + " неактивен в момент платежа!");
                            }
                        }
                    }
                } else if (!allowClosedPayment && !TimeUtils.dateInRange(payment.getDate(), contract.getDateFrom(), contract.getDateTo())) {
                    throw new BGMessageException("Договор " + contract.getTitle()
                            + " неактивен в момент платежа!");
                }
            }


            Calendar closedDate = null;

            // oldDate is null for a new payment, so only the new date is checked against the
            // closed period.
            if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractPayment",moduleId, userId)) != null) {
                ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate,  payment.getDate());
            }

            try(BalanceUtils bu = new BalanceUtils(getConnection())){
                // If every pair was dropped, the list is empty and the payment is saved to its own
                // contract in the else branch.
                if (payment.getId() <= 0 && paymentDistribution.size() > 0) {
                    for (DistributeData data : paymentDistribution) {
                        // Each target gets its own copy with id -1 and the target's contract and
                        // sum. The transaction id is cleared so that no copy carries the original
                        // one.
                        Payment paymentD = payment.clone();
                        paymentD.setId(-1);
                        paymentD.setContractId(data.contract.getId());
                        paymentD.setSum(data.summa);

                        if (paymentD.getTransactionId() != null) {
                            paymentD.setTransactionId(null);
                        }

                        paymentDao.update(paymentD);
                        list.add(paymentD.getId());

                        // Each copy is committed before its balance is recomputed, so copies saved
                        // before an exception on a later target stay committed. The returned list
                        // holds one id per copy.
                        getConnection().commit();
                        bu.updateBalance(paymentD.getDate(), data.contract);

                        context.publishAfterCommit(new PaymentEvent(userId, paymentD, false));
                        context.publishAfterCommit(new ContractBalanceChangedEvent(data.contract.getId(), 3, paymentD.getSum()));
                    }
                } else {
                    boolean editMode = payment.getId() > 0;

                    payment.setUserId(userId);
                    paymentDao.update(payment);
                    list.add(payment.getId());

                    getConnection().commit();

                    bu.updateBalance(payment.getDate(), contract);

                    // When the payment moves to another month, e.g. from the last day of one month
                    // to the first of the next, the old month's balance is recomputed too.
                    if (oldDate != null && TimeUtils.monthsDelta(oldDate, payment.getDate()) != 0) {
                        bu.updateBalance(oldDate, contract);
                    }

                    // The reported change is the new sum minus the old one, e.g. an edit from 100
                    // to 150 gives +50. A new payment, or an edit whose stored row was not found,
                    // reports its full sum.
                    BigDecimal balanceChange = payment.getSum();
                    if (oldPayment != null) {
                        balanceChange = balanceChange.subtract(oldPayment.getSum());
                    }
                    context.publishAfterCommit(new PaymentEvent(userId, payment, editMode));
                    context.publishAfterCommit(new ContractBalanceChangedEvent(contract.getId(), 3, balanceChange));
                }
            }
          return list;
       });
    }

	@Override
    public PaymentType paymentTypeGet(int paymentTypeId) throws BGException{
		return tryReturn(()-> getPaymentTypeDirectory().getDirectoryItem(paymentTypeId));
	}

	@Override
    public List<PaymentType> paymentTypeList(Integer editable, Integer type) throws BGException{
		return tryReturn(()-> {
            // With both filters null, the whole payment-type directory is returned; otherwise the
            // DAO filters by the values given.
            if (editable == null && type == null) {
                return getPaymentTypeDirectory().directoryItems();
            }
            return getPaymentTypeDao().list(editable, type);
        });
	}

    @Override
    public PaymentTypeItem paymentTypeTree(int editable, boolean showEmptyRoot) throws BGException {
        return getPaymentTypeDao().getTree(editable, showEmptyRoot);
    }

    @Override
	public int paymentTypeUpdate(PaymentType paymentType) throws BGException {
		return tryReturn(()-> getPaymentTypeDirectory().updateDirectoryItem(paymentType).getId());
	}

	@Override
	public int paymentTypeDelete(int paymentTypeId) throws BGException {
		return tryReturn(() -> getPaymentTypeDirectory().deleteDirectoryItem(paymentTypeId));
	}

    @Override
    public void paymentTypeMove(int paymentTypeId, List<Integer> idList) throws BGException {
        getPaymentTypeDao().move(paymentTypeId, idList);
    }

    @Override
    public PaymentInfo paymentInfoByPaymentId(int paymentId) throws BGException {
		return tryReturn(()-> getPaymentInfoDao().getInfoByPaymentId(paymentId));
    }

	@Override
	public List<PaymentInfo> paymentInfoByPaymentIds(List<Integer> paymentIds) throws BGException {
		return tryReturn(()-> getPaymentInfoDao().getInfoByPaymentIds(paymentIds));
	}

	@Override
    public void updatePaymentInfo(PaymentInfo paymentInfo) throws BGException {
		tryCall(()-> getPaymentInfoDao().update(paymentInfo));
    }

	@Override
	public void deletePaymentInfo(int paymentInfoId) throws BGException {
		tryCall(()-> getPaymentInfoDao().delete(paymentInfoId));
	}

	/**
	 * One resolved distribution target: a non-zero sum and the existing contract it is credited
	 * to.
	 */
	private static class DistributeData {
        public BigDecimal summa;
        public Contract contract;
    }

	@Override
	public List<IdTitle> paymentTypeTitles() throws BGException {
		// Every payment type in the directory is reduced to its id and title.
		return tryReturn(()-> getPaymentTypeDao().directoryItems().stream().map(IdTitle::toIdTitle).toList());
	}

    /**
     * Each getter returns a DAO bound to the connection from getConnection() and stores it in the
     * matching field.
     */
    private PaymentDao getPaymentDao() {
        return Optional.ofNullable(paymentDao).orElse(paymentDao = new PaymentDao(getConnection()));
    }

	private PaymentTypeDao getPaymentTypeDao() {
		return Optional.ofNullable(paymentTypeDao).orElse(paymentTypeDao = new PaymentTypeDao(getConnection()));
	}

	private PaymentInfoDao getPaymentInfoDao() {
		return Optional.ofNullable(paymentInfoDao).orElse(paymentInfoDao = new PaymentInfoDao(getConnection()));
    }
}
