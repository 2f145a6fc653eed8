/*
 * Web service endpoint for reading, deleting and saving contract charges and for managing charge
 * types. Reads build a new ChargeDao on the service connection for each call. Delete and save
 * first check the closed period, then commit, then recompute the contract balance from the charge
 * date, then publish events after commit. Charge types go either through the charge type directory
 * or through a ChargeTypeDao that try-with-resources closes after each call.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService")
public class ChargeServiceImpl extends AbstractService
        implements ChargeService
{

    public ChargeServiceImpl()
    {
    }


    @Override
    public Charge chargeGet(int chargeId)
            throws BGException
    {
        // A fresh ChargeDao is created per call on the current connection, so no DAO state is
        // shared between requests.
        return tryReturn(() -> new ChargeDao(getConnection()).get(chargeId));
    }

    @Override
    public SearchResult<Charge> chargeList(int contractId, int type, Period period, int members)
            throws BGException
    {
        return tryReturn(() -> new ChargeDao(getConnection()).getChargeList(contractId, type, period, members));
    }

    @Override
    public SearchResult<Charge> paybackList(int contractId, int paybackTypeId, Period period, int members)
            throws BGException
    {
        return tryReturn(() -> new ChargeDao(getConnection()).getPaybackList(contractId, paybackTypeId, period, members));
    }

    @Override
    public int chargeDelete(int contractId, int chargeId)
            throws BGException
    {
        // Delegates to the single-argument overload, which looks the charge up by id alone.
        return chargeDelete(chargeId);
    }

    @Override
    public int chargeDelete(int chargeId)
            throws BGException
    {
        // Returns 0 when no charge has this id; otherwise returns what the DAO delete reports.
        return tryReturn(() -> {
            int result = 0;
            try (BalanceUtils bu = new BalanceUtils(getConnection())) {
                final ChargeDao chargeDao = new ChargeDao(getConnection());

                final Charge charge = chargeDao.get(chargeId);

                if (charge != null) {

                    Calendar closedDate = null;
                    // The closed-period check runs only when ClosedDateChecker returns a date for
                    // this action, module and user; the stored charge date is then validated
                    // against that date before anything is deleted.
                    if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeleteContractCharge", moduleId, userId)) != null) {
                        ClosedDateChecker.checkDatesForDelete(closedDate, charge.getDate());
                    }

                    result = chargeDao.delete(chargeId);
                    // The commit happens before the balance is recomputed, so the deletion is
                    // already persisted even if updateBalance fails afterwards.
                    getConnectionSet().commit();

                    // Recalculation starts at the deleted charge's date, taken from the copy
                    // loaded before deletion.
                    bu.updateBalance(charge.getDate(), charge.getContractId());

                    // push event to bus
                    context.publishAfterCommit(new ContractBalanceChangedEvent( charge.getContractId(), 4, charge.getSum().negate()));
                }
            }
            return result;
        });
    }

    @Override
    public int chargeUpdate(Charge charge)
            throws BGException
    {
        // An id of -1 or 0 means a new charge and an id above 0 means an edit; the result is the
        // charge id after the DAO update.
        return tryReturn(() -> {
            int result = 0;
            try (BalanceUtils bu = new BalanceUtils(getConnection())) {

                final ChargeDao chargeDao = new ChargeDao(getConnection());
                // For example, an id of -2, a null date, or a non-positive contract or type id is
                // rejected before any database access.
                if (charge.getId() < -1 || charge.getDate() == null || charge.getContractId() <= 0 || charge.getTypeId() <= 0) {
                    throw new BGIllegalArgumentException();
                }

                // Unless allow.future.charge is set to a non-zero value (it defaults to 0 when
                // unset), a charge dated after the current moment is refused.
                if (getSetup().getInt("allow.future.charge", 0 ) == 0 && TimeUtils.dateBefore(new Date(), charge.getDate())) {
                    throw new BGMessageException( "Запрещены расходы/возвраты с датой позднее текущей" );
                }

                Date oldDate = null;
                Charge oldCharge = null;
                // If the id is positive but no stored charge is found, oldCharge and oldDate stay
                // null, so no date move is recomputed and the full sum counts as the balance
                // change.
                if (charge.getId() > 0) {
                    oldCharge = chargeDao.get(charge.getId());
                    if (oldCharge != null) {
                        // An existing charge cannot be moved to another contract.
                        if (charge.getContractId() != oldCharge.getContractId()) {
                            throw new BGMessageException("Изменение договора запрещенно");
                        }

                        oldDate = oldCharge.getDate();
                    }
                }

                Contract contract = Optional.ofNullable(getContract(charge.getContractId())).orElseThrow( ()-> new BGMessageException( "Договор не найден" ));
                // Only the exact value 1 lifts the rule that the charge date must fall within the
                // contract's start and end dates.
                boolean allowClosedCharge = getSetup().getInt("allow.closed.charge", 0 ) == 1;
                if( !allowClosedCharge && ! TimeUtils.dateInRange(charge.getDate(), contract.getDateFrom(), contract.getDateTo()) ) {
                    throw new BGMessageException("Договор не активен в текущий момент");
                }

                Calendar closedDate = null;
                if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractCharge", moduleId, userId)) != null) {
                    // For new charges oldDate is null, so only the new date is checked against the
                    // closed period.
                    ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate, charge.getDate());
                }

                // Taken before update, because update may assign the id; -1 and 0 do not count as
                // edit mode.
                final boolean editMode = charge.getId() > 0;

                // The user id always comes from the calling session and overwrites whatever the
                // client sent.
                charge.setUserId(userId);

                // Start making changes for DB
                chargeDao.update(charge);
                result = charge.getId();
                getConnectionSet().commit();

                // The balance is recomputed from the new charge date first.
                bu.updateBalance(charge.getDate(), contract);

                // When an edit moves the charge to another month, the balance is also recomputed
                // from the old date. For example, an old date of 10 March and a new date of 5 May
                // recompute from May and then from March. Two dates in the same month need only
                // the first pass.
                if (oldDate != null && TimeUtils.monthsDelta(oldDate, charge.getDate()) != 0) {
                    bu.updateBalance(oldDate, contract);
                }

                // The balance change is the difference between the sums. For example, an old sum
                // of 100 and a new sum of 150 give 50, while a new charge contributes its whole
                // sum.
                BigDecimal balanceChange = charge.getSum();
                if (oldCharge != null) {
                    balanceChange = balanceChange.subtract(oldCharge.getSum());
                }

                // Both events are queued for delivery only after the transaction commits.
                context.publishAfterCommit(new ChargeEvent(userId, charge, editMode));
                context.publishAfterCommit(new ContractBalanceChangedEvent( contract.getId(), 4,  balanceChange ));
            }
            return result;
        });

    }

    @Override
    public ChargeType chargeTypeGet(int chargeTypeId)
            throws BGException
    {
        // Single charge types are read through the charge type directory rather than
        // ChargeTypeDao.
        return tryReturn(() -> getChargeTypeDirectory().getDirectoryItem(chargeTypeId));
    }

    @Override
    public List<ChargeType> chargeTypeList(Integer editable, Integer type, Boolean isPayback)
            throws BGException
    {
        // The DAO is closed by try-with-resources once the list is returned.
        try( final ChargeTypeDao chargeTypeDao = new ChargeTypeDao(getConnection()) ) {
            return chargeTypeDao.list(editable, type, isPayback);
        }
    }

    @Override
    public PaymentTypeItem chargeTypeTree(int editable, boolean isPayback, boolean showEmptyRoot) throws BGException
    {
        try( final ChargeTypeDao chargeTypeDao = new ChargeTypeDao(getConnection()) ) {
            return chargeTypeDao.getTree(editable, isPayback, showEmptyRoot);
        }
    }

    /**
     * Перемещения списка типов расходов по дереву
     *
     * @param chargeTypeId идентификатор нового родительского элемента
     * @param idList список идентификаторов перемещаемых объектов
     *
     * @throws BGException - произошла ошибка
     */
    @Override
    public void chargeTypeMove(int chargeTypeId, List<Integer> idList) throws BGException
    {
        // Every id in idList is handed to the DAO in one call, with chargeTypeId as the new
        // parent.
        try( final ChargeTypeDao chargeTypeDao = new ChargeTypeDao(getConnection()) ) {
            chargeTypeDao.move(chargeTypeId, idList);
        }
    }

    @Override
    public int chargeTypeUpdate(ChargeType chargeType)
            throws BGException
    {
        // Returns the id of the item that updateDirectoryItem returns, so a newly created type
        // reports its new id.
        return tryReturn(() -> getChargeTypeDirectory().updateDirectoryItem(chargeType).getId());
    }

    @Override
    public int chargeTypeDelete(int chargeTypeId)
            throws BGException
    {
        // Passes on whatever the directory's delete returns.
        return tryReturn(() -> getChargeTypeDirectory().deleteDirectoryItem(chargeTypeId));
    }
}
