/*
 * Keeps each contract's credit limit (the closesumma column of contract) together with the
 * scheduled limit changes in contract_limit_period and the client's own limit lowerings tracked in
 * contract_limit_manage, with a per-contract mode and expiry counter in
 * contract_limit_manage_mode. lowLimit lowers the limit at once, schedules a task carrying the
 * opposite delta and links a manage record to it. clientPaymentEvent adds payments to the open
 * manage records and, once one is paid off, restores the limit early through restoreLimit. A
 * scheduled run calls initRestoreLimitTask and then executeRestoreLimitTask, which applies due
 * tasks and marks each linked record expired or paid off. getContractLimitParameters decides
 * whether a new lowering is allowed, and every limit change runs under the shared static
 * limitMutex.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import seltevo.billing.server.contract.bean.LimitChangeTask;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelManage;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.enums.LimitMode;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Управление лимитом
 *
 */
public final class LimitManager extends BGLogger
{
    /**
     * Status codes stored in contract_limit_manage.status; clientPaymentEvent treats every code
     * below VPAY_PAYOFFED as still open.
     */
    public static final int VPAY_NOT_PAYOFFED = 0; // не погашен
    public static final int VPAY_PARTIAL_PAYOFFED = 1; // частично погашен
    public static final int VPAY_PAYOFFED = 2; // погашен
    /**
     * Set only by executeRestoreLimitTask, when a task comes due while the balance is still below
     * the limit; each such expiry increments cnt in contract_limit_manage_mode.
     */
    public static final int VPAY_EXPIRED = 3; // просрочен

    /**
     * Static, so all LimitManager instances in the JVM share one lock; nested calls such as
     * lowLimit into updateContractLimit, or clientPaymentEvent into restoreLimit, take it again,
     * which Java monitors allow for the same thread.
     */
    public static final Object limitMutex = new Object();

    /**
     * This and the statements below are prepared in initRestoreLimitTask and then reused by
     * executeRestoreLimitTask; they stay null until that init succeeds, so the two calls must be
     * made in that order on the same instance.
     */
    private PreparedStatement psSelectPeriodLimits;
    private PreparedStatement psUpdatePeriodLimit;
    private PreparedStatement psDeletePeriodLimit;

    private PreparedStatement psUpdateLimit;
    private PreparedStatement psGetUserLimitMove;
    private PreparedStatement psUpdateUserLimitMoveStatus;
    private PreparedStatement psUpdateUserLimitManageMode;
    private PreparedStatement psInsertManageMode;

    /**
     * Every query uses this connection; lowLimit is the only method that commits, and it does so
     * only when auto-commit is off.
     */
    private Connection con;

    public LimitManager(Connection con)
    {
        this.con = con;
    }

    //вывод списка лимитов по договору
    public void searchContractLimitAvto(SearchResult<ContractLimitAvto> searchResult, int contractId, String status) throws BGException
    {
        // A null searchResult makes the call a no-op; the rows found are appended to the result's
        // own list, and the page receives the total count.
        if (searchResult != null)
        {
            Page page = searchResult.getPage();
            if (page == null)
            {
                throw new BGException("Page is null");
            }

            List<ContractLimitAvto> list = searchResult.getList();

            // A null status, or the ALL code, drops the status condition, so the query returns
            // tasks in every status.
            boolean statusFilter = status != null && !ContractLimitAvtoStatus.ALL.getCode().equals(status);
            // SQL_CALC_FOUND_ROWS lets ServerUtils.foundRows report the total ignoring the page
            // LIMIT, which is why foundRows runs on the same connection right after this query.
            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM contract_limit_period WHERE cid=?"+
                    (statusFilter ? " AND status=?" : "") +
                    " ORDER BY dt" + Page.toSqlLimit(page);

            try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
            {
                ps.setInt(1, contractId);
                if (statusFilter)
                    ps.setString(2, status);

                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        ContractLimitAvto contractLimitAvto = new ContractLimitAvto();
                        contractLimitAvto.setId(rs.getInt("id"));
                        contractLimitAvto.setUserId(rs.getInt("uid"));
                        User user = UserMap.getUser(contractLimitAvto.getUserId());
                        // A user id unknown to UserMap is shown as "???" instead of failing the
                        // listing.
                        contractLimitAvto.setUserName(user == null ? "???" : user.getName());
                        contractLimitAvto.setDate(rs.getDate("dt"));
                        contractLimitAvto.setValue(rs.getBigDecimal("value"));
                        contractLimitAvto.setStatus(rs.getString("status"));
                        list.add(contractLimitAvto);
                    }
                }
                Page.setRecordCount(page, ServerUtils.foundRows(con));
            }
            catch (Exception ex)
            {
                // Any failure, including a missing user map or a bad status code, surfaces as a
                // BGException wrapping the cause.
                throw new BGException(ex);
            }
        }
    }

    /**
     * Returns only the contract's active (ON) tasks ordered by date; the LEFT JOIN keeps tasks
     * with no manage record, for which low_id is NULL and getInt yields 0, so createByContract
     * ends up false.
     */
    public List<LimitChangeTask> getContractMoveTasks(int contractId) throws SQLException
    {
        List<LimitChangeTask> result = new ArrayList<>();

        String query =
                "SELECT per.*, low.id as low_id " +
                "FROM contract_limit_period as per " +
                "LEFT JOIN contract_limit_manage as low ON per.id=low.clp_id " +
                "WHERE per.cid=? AND per.status=? ORDER BY dt";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            ps.setString(2, ContractLimitAvtoStatus.ON.getCode());
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(getMoveFromRSContract(rs));
                }
            }
        }

        return result;
    }

    /**
     * Inserts one task row and returns the key read through ServerUtils.lastInsertId; the task's
     * status must be set, since its code is read directly. SQL failures become BGException and
     * nothing is returned.
     */
    public int addMoveTask(LimitChangeTask task) throws BGException
    {
        int id = -1;
        String query = "INSERT INTO contract_limit_period SET cid=?, dt=?, uid=?, value=?, status=?";
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            ps.setInt(1, task.getContractId());
            ps.setDate(2, TimeUtils.convertDateToSqlDate(task.getDate()));
            ps.setInt(3, task.getUserId());
            ps.setBigDecimal(4, task.getDeltaSum());
            ps.setString(5, task.getStatus().getCode());
            ps.executeUpdate();
            id = ServerUtils.lastInsertId(ps);
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
        return id;
    }

    /**
     * Processes the ids in list order: a task referenced by a contract_limit_manage row of this
     * contract is refused with an SQLException, otherwise its status becomes CANCEL. Tasks earlier
     * in the list are already updated when a later one is refused, unless the caller rolls back;
     * an empty list does nothing.
     */
    public void cancelMoveTask(int contractId, List<Integer> taskIds) throws SQLException
    {
        String querySelect = "SELECT id FROM contract_limit_manage WHERE cid=? AND clp_id=?";
        String queryUpdate = "UPDATE contract_limit_period SET status=? WHERE id=?";

        try (PreparedStatement psSelect = con.prepareStatement(querySelect);
             PreparedStatement psUpdate = con.prepareStatement(queryUpdate))
        {
            for(int taskId : taskIds)
            {
                psSelect.setInt(1, contractId);
                psSelect.setInt(2, taskId);
                // Any matching row means the task restores a limit lowered by the client, and
                // cancelling it would leave that lowering without its restore.
                boolean fl = psSelect.executeQuery().next();
                if(fl)
                    throw new SQLException("Данное изменение создано для восстановления лимита после его понижения клиентом. Его нельзя удалить.");

                psUpdate.setString(1,ContractLimitAvtoStatus.CANCEL.getCode());
                psUpdate.setInt(2, taskId);
                psUpdate.executeUpdate();
            }
        }
    }

    /**
     * cancelMoveTask runs first, so a task linked to a manage record throws before anything is
     * deleted; after that, the manage rows for the task are removed and
     * ContractLimitLogManager.deleteContractLimitLog is called with -1 as its second argument.
     */
    public void deleteMoveTaskAndLog(int taskId, int contractId, int userId) throws SQLException
    {
        String queryDelete = "DELETE FROM contract_limit_manage WHERE clp_id=? AND cid=?";

        try (PreparedStatement ps = con.prepareStatement(queryDelete))
        {
            cancelMoveTask(contractId, Arrays.asList(taskId));
            ps.setInt(1, taskId);
            ps.setInt(2, contractId);
            ps.executeUpdate();

            new ContractLimitLogManager(con).deleteContractLimitLog(contractId, -1);
        }
    }

    /**
     * Returns every task of every contract and status, grouped by contract id; unlike
     * getContractMoveTasks, createByContract is never set here.
     */
    public List<LimitChangeTask> getFullTaskList() throws SQLException
    {
        List<LimitChangeTask> result = new ArrayList<>();
        String query =
                "SELECT * FROM contract_limit_period ORDER BY cid";

        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery();)
        {
            while (rs.next())
                result.add(getMoveFromRS(rs));
        }
        return result;
    }

    /**
     * Maps one contract_limit_period row; the stored text status is turned back into an enum
     * through ContractLimitAvtoStatus.ALL.getStatusByCode.
     */
    private LimitChangeTask getMoveFromRS(ResultSet rs) throws SQLException
    {
        LimitChangeTask limitMove = new LimitChangeTask();
        limitMove.setId(rs.getInt("id"));
        limitMove.setContractId(rs.getInt("cid"));
        limitMove.setDate(rs.getDate("dt"));
        limitMove.setUserId(rs.getInt("uid"));
        limitMove.setDeltaSum(rs.getBigDecimal("value"));
        limitMove.setStatus(ContractLimitAvtoStatus.ALL.getStatusByCode(rs.getString("status")));
        return limitMove;
    }

    private LimitChangeTask getMoveFromRSContract(ResultSet rs) throws SQLException
    {
        LimitChangeTask limitMove = getMoveFromRS(rs);
        limitMove.setCreateByContract(rs.getInt("low_id") != 0); // задача создана клиентом, если на неё ссылается запись в contract_limit_manage
        return limitMove;
    }

    /**
     * Sets the limit to an absolute value, not a delta. The log entry, carrying the user, comment
     * and day count, is inserted before the UPDATE on the same connection, all under limitMutex so
     * concurrent limit changes do not interleave.
     */
    public void updateContractLimit(int userId, BigDecimal limitValue, int contractId, String comment, int days) throws SQLException
    {
        synchronized (limitMutex)
        {
            ContractLimitLog contractLimitLog = new ContractLimitLog().setUserId(userId).setLimitValue(limitValue).setContractId(contractId).setComment(comment).setDays(days);

            String query = "UPDATE contract SET closesumma=? WHERE id=?";

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                new ContractLimitLogManager(con).addContractLimitLog(contractLimitLog);

                ps.setBigDecimal(1, limitValue);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Prepares and partly binds the statements that executeRestoreLimitTask uses. The cut-off date
     * and the ON status are bound here once, so a later execute call selects tasks due on or
     * before the date given at init time. Returns true on success; on any failure it logs the
     * error and returns false, leaving later statements null.
     */
    public boolean initRestoreLimitTask(Calendar date)
    {
        boolean result = false;
        String query;
        try
        {
            query = "SELECT id, cid, value FROM contract_limit_period WHERE dt<=? AND status=? ORDER BY id";
            psSelectPeriodLimits = con.prepareStatement(query);
            psSelectPeriodLimits.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
            psSelectPeriodLimits.setString(2, ContractLimitAvtoStatus.ON.getCode());

            query = "UPDATE contract_limit_period SET status=? WHERE id=?";
            psUpdatePeriodLimit = con.prepareStatement(query);
            // Every due task is switched to OFF before its delta is applied, so a rerun of the
            // select does not pick it up again.
            psUpdatePeriodLimit.setString(1, ContractLimitAvtoStatus.OFF.getCode());

            // Purges tasks older than one year by the database clock, whatever their status;
            // executeRestoreLimitTask runs it once after its loop.
            query = "DELETE FROM contract_limit_period WHERE dt< NOW() - INTERVAL 1 YEAR";
            psDeletePeriodLimit = con.prepareStatement(query);

            // Relative change: the stored value is subtracted. lowLimit stores the lowering as a
            // negative delta, so a task of -100 turns closesumma 400 into 500.
            query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
            psUpdateLimit = con.prepareStatement(query);


            query = "SELECT * FROM contract_limit_manage WHERE clp_id=? AND cid=? ";
            psGetUserLimitMove = con.prepareStatement(query);

            // Clearing clp_id detaches the manage record from the finished task, so later lookups
            // by task id no longer find it.
            psUpdateUserLimitMoveStatus = con.prepareStatement("UPDATE contract_limit_manage SET status=?, clp_id = NULL WHERE id=? ");
            // Counts expired lowerings per contract; if no mode row exists yet,
            // executeRestoreLimitTask inserts one with MODE_ENABLED and cnt 1.
            psUpdateUserLimitManageMode = con.prepareStatement("UPDATE contract_limit_manage_mode SET cnt=cnt+1 WHERE cid=?");
            psInsertManageMode = con.prepareStatement("INSERT INTO contract_limit_manage_mode SET cid=?, mode=?, cnt=?");

            result = true;
        }
        catch (Exception ex)
        {
            logError(ex);
        }
        return result;
    }

    /**
     * For each due task it marks the task OFF and applies a non-zero delta to the limit. It then
     * loads the contract and, if a manage record points at the task, compares the current balance
     * with the limit: below it means expired, otherwise paid off. Finally it publishes both limit
     * events and writes a log row with user 0. Any exception is logged and ends the whole run,
     * including the yearly purge.
     */
    public void executeRestoreLimitTask(Calendar now, String comment)
    {
        synchronized (limitMutex)
        {
            try (ContractDao contractDao = new ContractDao(con, 0);
                 BalanceUtils balanceUtils = new BalanceUtils(con);
                 ResultSet rs = psSelectPeriodLimits.executeQuery())
            {
                ContractLimitLogManager contractLimitLogManager = new ContractLimitLogManager(con);
                while (rs.next())
                {
                    int id = rs.getInt(1);
                    int contractId = rs.getInt(2);
                    BigDecimal value = Utils.maskNull(rs.getBigDecimal(3));

                    psUpdatePeriodLimit.setInt(2, id);
                    psUpdatePeriodLimit.executeUpdate();
                    // BigDecimal.equals also compares scale, so only a value exactly equal to ZERO
                    // skips the update; such tasks are just switched OFF, with no event or log.
                    if(!value.equals(BigDecimal.ZERO))
                    {
                        psUpdateLimit.setBigDecimal(1, value);
                        psUpdateLimit.setInt(2, contractId);
                        psUpdateLimit.executeUpdate();

                        // The contract is read after the UPDATE, so the limit it reports is meant
                        // to be the one published in the events and logged.
                        Contract contract = contractDao.get(contractId);

                        if(contract != null)
                        {
                            BigDecimal contractBalance = balanceUtils.getBalance(new Date(), contract);

                            psGetUserLimitMove.setInt(1, id);
                            psGetUserLimitMove.setInt(2, contractId);
                            try (ResultSet rs2 = psGetUserLimitMove.executeQuery())
                            {
                                if (rs2.next())
                                {
                                    // Example: balance -150 with limit -100 means the client has
                                    // not covered the lowering by the time it is restored, so the
                                    // record is marked expired.
                                    if (contractBalance.compareTo(contract.getBalanceLimit()) < 0)
                                    {
                                        // Only the first transition to expired increments the
                                        // counter, so an already expired record does not count
                                        // twice.
                                        if (rs2.getInt("status") != VPAY_EXPIRED)
                                        {
                                            psUpdateUserLimitMoveStatus.setInt(1, VPAY_EXPIRED);
                                            psUpdateUserLimitMoveStatus.setInt(2, rs2.getInt("id"));
                                            psUpdateUserLimitMoveStatus.executeUpdate();

                                            psUpdateUserLimitManageMode.setInt(1, contractId);
                                            // executeUpdate returns the number of affected rows;
                                            // zero means the contract has no mode row yet, so one
                                            // is inserted.
                                            if (psUpdateUserLimitManageMode.executeUpdate() <= 0)
                                            {
                                                psInsertManageMode.setInt(1, contractId);
                                                psInsertManageMode.setInt(2, LimitMode.MODE_ENABLED.getCode());
                                                psInsertManageMode.setInt(3, 1);
                                                psInsertManageMode.executeUpdate();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Balance at or above the limit counts as paid off, even
                                        // if clientPaymentEvent never reached the full sum.
                                        psUpdateUserLimitMoveStatus.setInt(1, VPAY_PAYOFFED);
                                        psUpdateUserLimitMoveStatus.setInt(2, rs2.getInt("id"));
                                        psUpdateUserLimitMoveStatus.executeUpdate();
                                    }
                                }
                            }
                        }

                        if (contract != null)
                        {
                            EventProcessor.getInstance().publish(new SystemLimitChangedEvent(contractId, contract.getBalanceLimit()));
                            EventProcessor.getInstance().publish(new LimitChangedEvent(contractId, contract.getBalanceLimit()));

                            ContractLimitLog contractLimitLog = new ContractLimitLog().setUserId(0).setLimitValue(contract.getBalanceLimit()).setContractId(contractId).setComment(comment);
                            contractLimitLogManager.addContractLimitLog(contractLimitLog);
                        }
                    }
                }
                // Runs only after every due task has been processed without an exception.
                psDeletePeriodLimit.executeUpdate();
            }
            catch (Exception ex)
            {
                logError(ex);
            }
        }
    }

    /**
     * Restores a lowered limit before its scheduled date. It deletes the task row, detaches the
     * manage records that point at it and applies limitValue as a delta through closesumma minus
     * limitValue. Example: clientPaymentEvent passes -100 for a 100 lowering, raising the limit by
     * 100. Zero does nothing. Errors are logged, not rethrown, so the calling payment loop goes
     * on. The con parameter is used instead of the field.
     */
    private void restoreLimit(Connection con, int id, int contractId, BigDecimal limitValue)
    {
        synchronized (limitMutex)
        {
            try
            {
                if(limitValue.compareTo(BigDecimal.ZERO) != 0)
                {
                    String query = "DELETE FROM contract_limit_period WHERE id=?";
                    try (PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setInt(1, id);
                        ps.executeUpdate();
                    }

                    query = "UPDATE contract_limit_manage SET clp_id = NULL WHERE clp_id=?";
                    try (PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setInt(1, id);
                        ps.executeUpdate();
                    }


                    query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
                    try (PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setBigDecimal(1, limitValue);
                        ps.setInt(2, contractId);
                        ps.executeUpdate();
                    }

                    // The contract is read after the update, so the logged limit is meant to be
                    // the restored one.
                    Contract contract = ContractDao.getContract(con, contractId);
                    if (contract != null)
                    {
                        ContractLimitLog contractLimitLog = new ContractLimitLog()
                                .setLimitValue(contract.getBalanceLimit()).setUserId(0).setContractId(contractId)
                                .setComment("Изменение лимита на " + limitValue.toPlainString());
                        new ContractLimitLogManager(con).addContractLimitLog(contractLimitLog);
                    }
                }
            }
            catch (Exception ex)
            {
                logError(ex);
            }
        }
    }
    /**
     * Applies an incoming payment to the contract's open lowerings in the order the database
     * returns them. For each record the total is the carried rest, plus the record's rest column,
     * plus the payments already listed in pids. Paid-off records restore the limit and pass any
     * surplus to the next record. The loop stops at the first record that stays open. SQL failures
     * become BGException, while errors inside restoreLimit are only logged.
     */
    public void clientPaymentEvent(final PaymentEvent event) throws BGException {
        String query = "SELECT * FROM contract_limit_manage WHERE cid=? AND status<?";
        synchronized (limitMutex) {
            PaymentDao paymentDao = new PaymentDao(con);
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, event.getContractId());
                // 2 equals VPAY_PAYOFFED, so only not-paid and partially paid records are
                // selected.
                ps.setInt(2,2);
                BigDecimal rest = event.getPayment().getSum(), sum;
                int i = 0;
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        i++;
                        int status=rs.getInt("status");
                        int id = rs.getInt("id");
                        BigDecimal limitSumm = rs.getBigDecimal("summ");
                        int cid = event.getContractId();
                        List<Integer> pids = Utils.toIntegerList(rs.getString("pids"));
                        // Example: summ 100, pids holding one earlier payment of 60, rest column 0
                        // and a new payment of 50 give 50 + 0 + 60 = 110.
                        sum = rest.add(rs.getBigDecimal("rest"));
                        for (Integer pid : pids) {
                            Payment p = paymentDao.get(pid);
                            if (p!=null) {
                                sum = sum.add(p.getSum());
                            }
                        }
                        // The first open record remembers the payment id in pids, so its own later
                        // totals include it; later records instead store the surplus carried to
                        // them in the rest column.
                        if (i==1) {
                            query = "UPDATE contract_limit_manage SET pids=? WHERE id=?";
                            try (PreparedStatement psUpdate = con.prepareStatement(query)) {
                                // The id is added after the sum loop above, so this payment is
                                // counted once here through rest, not twice.
                                pids.add(event.getPayment().getId());
                                psUpdate.setString(1, Utils.toString(pids));
                                psUpdate.setInt(2, id);
                                psUpdate.executeUpdate();
                            }
                        }
                        else {
                            query = "UPDATE contract_limit_manage SET rest=? WHERE id=?";
                            try (PreparedStatement psUpdate = con.prepareStatement(query)) {
                                psUpdate.setBigDecimal(1, rest);
                                psUpdate.setInt(2, id);
                                psUpdate.executeUpdate();
                            }
                        }
                        // Continuing the example, 110 >= 100 marks the record paid off with the
                        // payment date, restores 100 of the limit and carries 10 to the next open
                        // record.
                        if (sum.compareTo(limitSumm)>=0){
                            query = "UPDATE contract_limit_manage SET status=?, date2=? WHERE id=?";
                            try (PreparedStatement psUpdate = con.prepareStatement(query)) {
                                psUpdate.setInt(1, VPAY_PAYOFFED);
                                psUpdate.setDate(2,TimeUtils.convertDateToSqlDate(event.getPayment().getDate()));
                                psUpdate.setInt(3, id);
                                psUpdate.executeUpdate();
                            }
                            int limitPeriodId = rs.getInt("clp_id");
                            restoreLimit(con, limitPeriodId, cid, limitSumm.negate());
                            rest = sum.subtract(limitSumm);
                            continue;
                        }
                        // A total of zero or less, for example when a negative payment outweighs
                        // the earlier ones, moves a partially paid record back to not paid.
                        if((sum.compareTo(BigDecimal.ZERO) <= 0) && (status!=VPAY_NOT_PAYOFFED)) {
                            query = "UPDATE contract_limit_manage SET status=? WHERE id=?";
                            try (PreparedStatement psUpdate = con.prepareStatement(query)) {
                                psUpdate.setInt(1, VPAY_NOT_PAYOFFED);
                                psUpdate.setInt(2, id);
                                psUpdate.executeUpdate();
                            }
                            break;
                        }
                        // Any positive total short of summ leaves the record partially paid; in
                        // every such case the loop stops, so later records are not touched.
                        if((status!=VPAY_PARTIAL_PAYOFFED)) {
                            query = "UPDATE contract_limit_manage SET status=? WHERE id=?";
                            try (PreparedStatement psUpdate = con.prepareStatement(query)) {
                                psUpdate.setInt(1, VPAY_PARTIAL_PAYOFFED);
                                psUpdate.setInt(2, id);
                                psUpdate.executeUpdate();
                            }
                            break;
                        }
                        break;
                    }
                }
            } catch (SQLException e) {
                throw new BGException(e);
            }
        }
    }


    /**
     * Picks the first configured ContractLimitParameters whose label ids share a label with the
     * contract and returns it if a new lowering is allowed. It checks, in order: the stored mode,
     * the expired counter, the counts of open lowerings and the delay since the last lowering.
     * Each refusal is a BGMessageException whose text can be overridden through setup keys. If no
     * configuration matches, lowering is refused; SQL failures become BGException.
     */
    public ContractLimitParameters getContractLimitParameters(final Setup setup, final Contract contract) throws BGException
    {
        Objects.requireNonNull(setup, "setup is null");
        Objects.requireNonNull(contract, "contract is null");

        List<ContractLimitParameters> contractLimitParameters = setup.getConfig(0, LimitManagerConfig.class).contractLimitParameters;
        if (contractLimitParameters == null)
        {
            // Configuration is taken from the cached LimitManagerConfig when present, otherwise it
            // is loaded from setup.
            contractLimitParameters = LimitManagerConfig.load(setup);
        }

        try
        {
            ContractLabelDao contractLabelManager = new ContractLabelDao(con);
            List<Integer> contractLableIds = contractLabelManager.getContractLabelIds(contract.getId());
            getLogger().debug("contractLableIds = {}", Utils.toString(contractLableIds));

            for (ContractLimitParameters l : contractLimitParameters)
            {
                getLogger().debug("contractLimitParameters = {}", Utils.toString(l.getContractLabelIds()));
                if (l.getContractLabelIds().stream().anyMatch(a -> contractLableIds.contains(a)))
                {
                    int mode = l.getDefaultMode();
                    int cnt = 0;
                    try (PreparedStatement ps = con.prepareStatement("SELECT mode, cnt FROM contract_limit_manage_mode WHERE cid=?"))
                    {
                        ps.setInt(1, contract.getId());
                        try (ResultSet rs = ps.executeQuery())
                        {
                            // With no mode row the configured default mode and a counter of 0 are
                            // used; if several rows exist, the last one read wins.
                            while (rs.next())
                            {
                                mode = rs.getInt(1);
                                cnt = rs.getInt(2);
                            }
                        }
                    }

                    // Only the two disabled modes stop here; any other mode goes on to the counter
                    // checks.
                    switch (LimitMode.getLimitModeByCode(mode))
                    {
                        case MODE_DISABLED:
                        throw new BGMessageException("Возможность понижения лимита заблокирована");

                        case MODE_DISABLED_FOR_EXPIRED:
                        throw new BGMessageException(setup.get("limit.max.nopayed.msg", "Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована"));
                    }

                    // A positive maxExpiredForBlock enables blocking: with a limit of 3 and cnt 3
                    // the contract is switched to MODE_DISABLED_FOR_EXPIRED by user 0.
                    // setLimitManageMode also resets cnt to 0 and logs the change.
                    if ((l.getMaxExpiredForBlock() > 0) && (l.getMaxExpiredForBlock() <= cnt))
                    {
                        setLimitManageMode(0, contract.getId(), LimitMode.MODE_DISABLED_FOR_EXPIRED.getCode());
                        throw new BGMessageException(setup.get("limit.max.nopayed.msg", "Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована"));
                    }

                    int notPayoffed = 0;
                    int partialPayoffed = 0;

                    try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(id) FROM contract_limit_manage WHERE cid=? AND status=?"))
                    {
                        ps.setInt(1, contract.getId());
                        ps.setInt(2, VPAY_NOT_PAYOFFED);
                        try (ResultSet rs = ps.executeQuery())
                        {
                            notPayoffed = rs.next() ? rs.getInt(1) : 0;
                        }

                        // The same statement is reused with only the status parameter changed, to
                        // count partially paid records.
                        ps.setInt(2, VPAY_PARTIAL_PAYOFFED);
                        try (ResultSet rs = ps.executeQuery())
                        {
                            partialPayoffed = rs.next() ? rs.getInt(1) : 0;
                        }
                    }

                    // The comparison is strict: with maxNotPayoffed 1, one open record still
                    // passes, while two existing ones block a new lowering.
                    if ((l.getMaxNotPayoffed() < notPayoffed) || (l.getMaxPartialPayoffed() < partialPayoffed))
                    {
                        throw new BGMessageException(setup.get("limit.max.current.msg", "Вы не можете в данный момент понизить лимит. Превышено максимальное количество не погашенных и/или частично погашенных понижений"));
                    }

                    LocalDate lastDate = null;

                    // MAX(date1) covers every record of the contract in any status, so even a
                    // paid-off lowering starts the delay.
                    try (PreparedStatement ps = con.prepareStatement("SELECT MAX(date1) FROM contract_limit_manage WHERE cid=?"))
                    {
                        ps.setInt(1, contract.getId());
                        try (ResultSet rs = ps.executeQuery())
                        {
                            while (rs.next())
                            {
                                Timestamp timestamp = rs.getTimestamp(1);
                                lastDate = (timestamp != null) ? TimeUtils.convertTimestampToLocalDateTime(timestamp).toLocalDate() : null;
                            }
                        }
                    }

                    if(lastDate != null)
                    {
                        lastDate = lastDate.plusDays(l.getDelayDays());
                        // Example: last lowering on day 10 with delayDays 5 gives day 15; any day
                        // before 15 is refused, and from day 15 it is allowed again.
                        if(lastDate.isAfter(LocalDate.now()))
                            throw new BGMessageException(setup.get("limit.delay.msg", "Вы не можете в данный момент понизить лимит. Функция заблокирована до " + TimeUtils.format(lastDate, "dd.MM.yyyy")));
                    }
                    return l;
                }
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
        throw new BGMessageException("Возможность понижения лимита заблокирована (не задана конфигурация)");
    }

    //проводки ручного понижения лимита
    public void lowLimit(int cntractId, final BigDecimal sum, int days) throws BGException
    {
        // Lowers the limit by sum immediately and schedules its return after days. Example: limit
        // 500, sum 100, days 5 gives a limit of 400, a task dated now plus 5 days with value -100,
        // and a manage record with summ 100 and status not paid. User id -1 marks these as
        // client-made. Everything runs under limitMutex, and only SQL failures are wrapped in
        // BGException.
        synchronized (limitMutex)
        {
            Calendar now = new GregorianCalendar();
            Calendar limitDate = (Calendar) now.clone();
            limitDate.add(Calendar.DAY_OF_MONTH, days);
            String query;
            try
            {
                // The new limit is computed from the contract's current balance limit, so the
                // caller must pass a positive sum to lower it.
                BigDecimal newLimit = ContractDao.getContract(con, cntractId).getBalanceLimit().subtract(sum);
                updateContractLimit(-1, newLimit, cntractId, "", days);

                LimitChangeTask task = new LimitChangeTask();
                task.setContractId(cntractId);
                task.setUserId(-1);
                task.setDate(limitDate.getTime());
                task.setDeltaSum(sum.negate());

                // The generated task id links the manage record to its restore task;
                // cancelMoveTask and executeRestoreLimitTask both rely on this link.
                int taskId = addMoveTask(task);

                query = "INSERT INTO contract_limit_manage (cid, clp_id, summ, date1, date2, status) VALUES (?,?,?,?,?,?)";
                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setInt(1, cntractId);
                    ps.setInt(2, taskId);
                    ps.setBigDecimal(3, sum);
                    ps.setTimestamp(4, TimeUtils.convertCalendarToTimestamp(now));
                    ps.setTimestamp(5, TimeUtils.convertCalendarToTimestamp(limitDate));
                    ps.setInt(6, VPAY_NOT_PAYOFFED);
                    ps.executeUpdate();
                }

                // The lowering, the task and the manage record are committed together only when
                // the caller runs a transaction; under auto-commit each statement is already
                // final.
                if (!con.getAutoCommit())
                {
                    con.commit();
                }
            }
            catch (SQLException e)
            {
                throw new BGException(e);
            }
        }
    }

    //список на исполнении
    public List<UserLimitMove> getUserLimitMove(int contractId, int yy, int mm)
    {
        // The month is 1-based here, while Calendar months are 0-based. The window runs from the
        // first of the month to the first of the next; mm 12 becomes index 11, and adding one
        // month rolls into January of yy + 1.
        Calendar date1 = new GregorianCalendar(yy, mm - 1, 1);
        Calendar date2 = (Calendar) date1.clone();
        date2.add(Calendar.MONTH, 1);

        return getUserLimitMove(contractId, date1, date2);
    }

    /**
     * Returns the manage records whose period overlaps the window. A record ends after date1, or
     * has no date2, and starts before date2, or has no date1. A null bound drops its condition, so
     * two nulls return all of the contract's records. SQL errors are only logged, and the list
     * built so far is returned.
     */
    public List<UserLimitMove> getUserLimitMove(int contractId, Calendar date1, Calendar date2)
    {
        List<UserLimitMove> result = new ArrayList<>();
        String query = "SELECT * FROM contract_limit_manage WHERE cid=?" +
                (date1 != null ? " AND (date2 IS NULL OR date2>?)" : "") +
                (date2 != null ? " AND (date1 IS NULL OR date1<?)" : "");

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, contractId);
            if (date1 != null)
            {
                ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date1));
            }
            if (date2 != null)
            {
                ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date2));
            }
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    UserLimitMove m = new UserLimitMove();
                    m.date1 = TimeUtils.convertTimestampToCalendar(rs.getTimestamp("date1"));
                    m.date2 = TimeUtils.convertDateToCalendar(rs.getDate("date2"));
                    // summ is read as a float, so its decimal value is rounded to float precision.
                    m.summ = rs.getFloat("summ");
                    m.status = rs.getInt("status");
                    m.id = rs.getInt("id");
                    result.add(m);
                }
            }
        }
        catch (SQLException ex)
        {
            logError(ex);
        }
        return result;
    }

    /**
     * Returns 0 when the contract has no mode row; if several rows exist, the last one read wins.
     */
    public int getLimitMode(int contractId) throws BGException {
        int mode=0;
        String query = "SELECT mode FROM contract_limit_manage_mode WHERE cid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    mode = rs.getInt(1);
                }
            }
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
        return mode;
    }

    /**
     * Puts the current mode into the result's "mode" attribute and returns one page of mode-change
     * history ordered by time. A separate COUNT query supplies the total for paging.
     */
    public List<ContractSubPanelManage> getContractManage(SearchResult<ContractSubPanelManage> searchResult, int contractId) throws BGException
    {

        Page page = searchResult.getPage();
        List<ContractSubPanelManage> list = new ArrayList<>();
        ContractSubPanelManage manage;

        searchResult.setAttribute("mode", String.valueOf(getLimitMode(contractId)));
        String query2 ="SELECT dt, uid, mode FROM log_contract_limit_manage_mode WHERE cid=? ORDER BY dt " + Page.toSqlLimit(page);

        try (PreparedStatement ps2 = con.prepareStatement(query2)) {
            ps2.setInt(1, contractId);
            try (ResultSet rs2 = ps2.executeQuery()) {
                while (rs2.next())
                {
                    User u = UserMap.getUser(rs2.getInt(2));
                    manage = new ContractSubPanelManage();
                    manage.setContractId(contractId);
                    manage.setDate(rs2.getTimestamp(1));
                    manage.setUser(u != null ? u.getTitle() : "?????");
                    // Mode 0 is shown as unblocked and any other code as blocked; unknown users
                    // appear as "?????".
                    manage.setValue(rs2.getInt(3) == 0 ? "разблокировано" : "заблокировано");
                    list.add(manage);
                }
            }
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }

        query2 = "SELECT COUNT(*) FROM log_contract_limit_manage_mode where cid=? ";
        try (PreparedStatement ps2 = con.prepareStatement(query2)) {
            ps2.setInt(1, contractId);
            int records = 0;
            try (ResultSet rs2 = ps2.executeQuery()) {
                while (rs2.next())
                {
                    records = rs2.getInt(1);
                }
            }
            Page.setRecordCount(page, records);
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
        return list;
    }

    /**
     * Upserts the contract's mode and appends a history row. An existing row gets the new mode
     * with cnt reset to 0; if no row was updated, one is inserted with only cid and mode. The log
     * insert relies on the column order of log_contract_limit_manage_mode: time, user, mode,
     * contract. Each step commits on its own under auto-commit.
     */
    public void setLimitManageMode(int userId, int contractId, int mode) throws BGException
    {
        boolean update = false;
        String query1 = "UPDATE contract_limit_manage_mode SET mode=?, cnt=? WHERE cid=?";
        try (PreparedStatement ps1 = con.prepareStatement(query1))
        {
            ps1.setInt(1, mode);
            ps1.setInt(2, 0);
            ps1.setInt(3, contractId);
            update = ps1.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        if(!update)
        {
            String query2 = "INSERT INTO contract_limit_manage_mode SET cid=?, mode=?";
            try (PreparedStatement ps2 = con.prepareStatement(query2))
            {
                ps2.setInt(1, contractId);
                ps2.setInt(2, mode);
                ps2.executeUpdate();
            } catch (SQLException ex) {
                throw new BGException(ex);
            }
        }

        String query3 = "INSERT INTO log_contract_limit_manage_mode VALUES ( now(), ?, ?, ? )";
        try (PreparedStatement ps3 = con.prepareStatement(query3))
        {
            ps3.setInt(1, userId);
            ps3.setInt(2, mode);
            ps3.setInt(3, contractId);
            ps3.executeUpdate();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    //класс для списка на исполнении
    public class UserLimitMove
    {
        /**
         * Filled field by field by getUserLimitMove from contract_limit_manage: date1 comes from a
         * timestamp, date2 from a date, and status holds the VPAY codes. The class is an inner,
         * non-static class, so each instance belongs to a LimitManager.
         */
        private int id;
        private float summ;
        private Calendar date1;
        private Calendar date2;
        private int status;

        public UserLimitMove()
        {
        }

        public Calendar getDate1()
        {
            return date1;
        }

        public void setDate1(Calendar date1)
        {
            this.date1 = date1;
        }

        public Calendar getDate2()
        {
            return date2;
        }

        public void setDate2(Calendar date2)
        {
            this.date2 = date2;
        }

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public int getStatus()
        {
            return status;
        }

        public void setStatus(int status)
        {
            this.status = status;
        }

        public float getSumm()
        {
            return summ;
        }

        public void setSumm(float summ)
        {
            this.summ = summ;
        }

    }
}
