/*
 * Stores autopayment records in a per-module table and implements the shared life cycle of
 * registering, switching and disabling them. getFromRS maps each row to an Autopayment, and
 * updateAutopayment both inserts and updates, choosing by whether the id is positive. The record
 * whose date2 is null is the contract's current one. Switching to another mode closes that record
 * by setting date2 to now and saves a new one, while keeping the same mode rewrites the existing
 * row. Provider subclasses hook in through autopaymentOff, called before an active current record
 * is changed, and invokeAutopayment, which by default refuses.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.bean.BGAbstractTransaction;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.function.ThrowingFunction;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * The table name is the given prefix plus "_autopayment"; for example the prefix "x" gives
 * "x_autopayment", and "x_autopayment_3" for the module with id 3.
 */
public abstract class AbstractAutopaymentManager extends AbstractIdDao<Autopayment> {

    public AbstractAutopaymentManager(Connection con, String tableNamePrefix, int moduleId) {
        super(con, tableNamePrefix + "_autopayment", moduleId);
    }

    /**
     * Возвращает информацию об автоплатеже по его ИД
     *
     * @param id Ид автоплатежа
     * @return {@link Autopayment}
     * @throws SQLException
     */
    public Autopayment getAutopayment(int id) throws SQLException {
        Autopayment autopayment = null;

        StringBuilder query = new StringBuilder()
                .append("SELECT * FROM ").append(tableName)
                .append(" WHERE id = ").append(id);

        // The loop keeps the last row read; an id with no row gives null.
        try (PreparedStatement ps = con.prepareStatement(query.toString()); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                autopayment = getFromRS(rs);
            }
        }
        return autopayment;
    }

    /**
     * Возвращает активный (текущий) автоплатеж абонента
     *
     * @param contractId Ид лицевого счета абонента
     * @return {@link Autopayment}
     * @throws SQLException
     */
    public Autopayment getCurrentAutopayment(int contractId) throws SQLException {
        Autopayment autopayment = null;

        // The current autopayment is the row whose date2 is still null; if several match, the loop
        // below returns the last one read.
        String query = "SELECT * FROM " + tableName + " WHERE contract_id=? AND ISNULL( date2 )";

        try (PreparedStatement ps = con.prepareStatement(query); ) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    autopayment = getFromRS(rs);
                }
            }
        }
        return autopayment;
    }

    @Override
    protected void updateImpl(Autopayment autopayment) throws SQLException {
        updateAutopayment(autopayment);
    }

    /**
     * Создаёт/обновляет автоплатеж в БД
     *
     * @param autopayment {@link Autopayment}
     * @return {@link Autopayment}
     * @throws SQLException
     */
    public Autopayment updateAutopayment(Autopayment autopayment) throws SQLException {
        Objects.requireNonNull(autopayment);
        // A positive id means the row already exists and is updated in place; zero or a negative
        // id means a new row is inserted.
        boolean update = autopayment.getId() > 0;

        // Both branches use the INSERT/UPDATE ... SET form, so the bind order below must follow
        // this column list exactly, with the id bound last only for an update.
        StringBuilder query = new StringBuilder()
                .append(autopayment.getId() > 0 ? "UPDATE " : "INSERT INTO ").append(tableName)
                .append(" SET contract_id=?")
                .append(", date1=?")
                .append(", date2=?")
                .append(", sum=?")
                .append(", mode=?")
                .append(", mode_data=?")
                .append(", data=?")
                .append(", access_token=?")
                .append(update ? " WHERE id=?" : "");
        try (PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setInt(index++, autopayment.getContractId());

            // Without a period, both date1 and date2 are stored as NULL.
            if (autopayment.getPeriod() != null) {
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(autopayment.getPeriod().getDateFrom()));
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(autopayment.getPeriod().getDateTo()));
            } else {
                ps.setNull(index++, Types.TIMESTAMP);
                ps.setNull(index++, Types.TIMESTAMP);
            }

            ps.setBigDecimal(index++, autopayment.getSum());
            // getMode() must be non-null here, because its code is read directly.
            ps.setInt(index++, autopayment.getMode().getCode());
            ps.setString(index++, autopayment.getModeData());
            ps.setString(index++, autopayment.getData());
            ps.setString(index++, autopayment.getAccessToken());
            if (update) {
                ps.setInt(index++, autopayment.getId());
            }
            ps.executeUpdate();
            if (!update) {
                // The generated key is written back into the same object, so later
                // updateAutopayment calls on it take the UPDATE branch.
                autopayment.setId(ServerUtils.lastInsertId(ps));
            }
        }
        return autopayment;
    }

    /**
     * Ищет автоплатежи по (лицевому счету) абоненту
     *
     * @param searchResult {@link SearchResult} - результаты поиска
     * @param contractId   Ид лицевого счета абонента
     * @throws SQLException
     */
    public void searchAutopayment(SearchResult<Autopayment> searchResult, int contractId) throws SQLException {
        Objects.requireNonNull(searchResult);
        // A contract id that is not positive leaves both the list and the page untouched.
        if (contractId > 0) {
            Page page = searchResult.getPage();
            List<Autopayment> list = searchResult.getList();

            String queryWhere = " WHERE contract_id = ?";
            String query = "SELECT * FROM " + tableName + queryWhere + Page.toSqlLimit(page);
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                ps.setInt(index++, contractId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        list.add(getFromRS(rs));
                    }
                }
            }

            // The count reuses the same WHERE clause but has no limit, so the page receives the
            // total number of rows for the contract, not just those returned above.
            try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + tableName + queryWhere)) {
                int index = 1;
                ps.setInt(index++, contractId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Page.setRecordCount(page, rs.getInt(1));
                    }
                }
            }
        }
    }

    /**
     * Возвращает список автоплатежей абонентов, с режимом mode, активных на указанную дату
     *
     * @param searchResult {@link SearchResult} - результаты поиска
     * @param date         дата, на которую автоплатеж активен
     * @param mode         код режима автоплатежа {@link AutopaymentMode#getCode()}
     * @throws SQLException
     */
    public void searchActivateAutopayment(SearchResult<Autopayment> searchResult, Date date, int mode) throws SQLException {
        Objects.requireNonNull(searchResult);
        Objects.requireNonNull(date);
        List<Autopayment> list = searchResult.getList();
        // A record is active when date1 is set and strictly earlier than the date, and date2 is
        // null or not earlier than it. For example, date1 at 10:00 with a check at exactly 10:00
        // is not active yet.
        String query = "SELECT * FROM " + tableName
                + " WHERE mode=?"
                + " AND NOT ISNULL( date1 ) AND date1 < ?"
                + " AND ( ISNULL( date2 ) OR date2 >= ? )";
        try (PreparedStatement ps = con.prepareStatement(query);) {
            int index = 1;
            ps.setInt(index++, mode);
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(date));
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(date));
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    list.add(getFromRS(rs));
                }
            }
        }
    }

    /**
     * Возвращает список активных на указанную дату автоплатежей с режимом mode,
     * у которых день недели (или месяца) совпадает с этой датой
     *
     * @param searchResult {@link SearchResult} - результаты поиска
     * @param date         дата проверки автоплатежа
     * @param mode         режим автоплатежей, которые будут в списке
     * @throws SQLException
     */
    public void searchCurrentAutopayment(SearchResult<Autopayment> searchResult, Date date, AutopaymentMode mode) throws SQLException {
        Objects.requireNonNull(searchResult);
        Objects.requireNonNull(date);
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // GregorianCalendar numbers days of the week from SUNDAY = 1 to SATURDAY = 7. For example,
        // a Wednesday gives 4, and day of month runs from 1 up.
        int autopaymentWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
        int autopaymentMonthDay = calendar.get(Calendar.DAY_OF_MONTH);
        List<Autopayment> list = searchResult.getList();
        String query = "SELECT * FROM " + tableName
                + " WHERE mode=?"
                + " AND NOT ISNULL( date1 ) AND date1 < ?"
                + " AND ( ISNULL( date2 ) OR date2 >= ? )";
        try (PreparedStatement ps = con.prepareStatement(query);) {
            int index = 1;
            ps.setInt(index++, mode.getCode());
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(date));
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(date));
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    Autopayment autopayment = getFromRS(rs);
                    // Mode data is parsed as Preferences split on newlines; a record without mode
                    // data gets empty preferences, so the defaults below apply.
                    Preferences modeDataMap = autopayment.getModeData() != null ?
                            new Preferences(autopayment.getModeData(), "\n") : new Preferences();
                    // Because && binds tighter than ||, a record matches when the mode is WEEK and
                    // its week-day setting equals the date's week day, or when the mode is MONTH
                    // and its month-day setting equals the date's day. A missing setting defaults
                    // to 1, which matches Sundays and the first of the month. Any other mode
                    // matches nothing.
                    if (mode == AutopaymentMode.WEEK && autopaymentWeekDay == modeDataMap.getInt("autopayment.mode.week.day", 1) ||
                            mode == AutopaymentMode.MONTH && autopaymentMonthDay == modeDataMap.getInt("autopayment.mode.month.day", 1)) {
                        list.add(autopayment);
                    }
                }
            }
        }
    }

    @Override
    protected Autopayment getFromRS(ResultSet rs) throws SQLException {
        // Both date columns go into one PeriodWithTime, and the stored mode code is turned back
        // into an AutopaymentMode.
        return new Autopayment()
                .setId(rs.getInt("id"))
                .setContractId(rs.getInt("contract_id"))
                .setPeriod(new PeriodWithTime(rs.getTimestamp("date1"), rs.getTimestamp("date2")))
                .setSum(rs.getBigDecimal("sum"))
                .setMode(AutopaymentMode.getAutopaymentModeByCode(rs.getInt("mode")))
                .setModeData(rs.getString("mode_data"))
                .setData(rs.getString("data"))
                .setAccessToken(rs.getString("access_token"));
    }

    /**
     * Регистрация автоплатежа
     *
     * @param contractId    Ид лицевого счета абонента
     * @param mode          {@link ContractAutopaymentMode}
     * @param registerOrder действие регистрации совершения оплаты
     * @return результат регистрации оплаты
     * @throws Exception
     */
    public <T extends BGAbstractTransaction> T registerAutopayment(
            int contractId,
            ContractAutopaymentMode mode,
            Function<BigDecimal, T> registerOrder
    ) throws Exception {

        // The steps below close or reuse the contract's current record. The hook runs before the
        // record is touched, and an unchanged mode keeps the same row and id.
        Autopayment autopayment = getCurrentAutopayment(contractId);

        if (autopayment != null) {
            if (autopayment.getMode() != AutopaymentMode.OFF) {
                autopaymentOff(autopayment);
            }
            if (mode.getMode() != autopayment.getMode()) {
                // Switching mode closes the old record now and saves it at once, so it stays
                // closed even if registering the new one fails later.
                autopayment.getPeriod().setLocalDateTimeTo(LocalDateTime.now());
                updateAutopayment(autopayment);
                autopayment = null;
            }
        } else if (mode.getMode() == AutopaymentMode.OFF) {
            // Turning off an autopayment that has no current record is refused with a user-facing
            // message.
            throw new BGMessageException("Автоплатеж не подключен.", "autopayment.notFound");
        }

        if (autopayment == null) {
            autopayment = new Autopayment().setContractId(contractId);
        }

        T result = null;

        // Turning off records an open-ended OFF period starting now, with zero sum and no token,
        // and does not call registerOrder, so the result stays null.
        if (mode.getMode() == AutopaymentMode.OFF) {
            autopayment.setMode(AutopaymentMode.OFF);
            autopayment.setModeData("");
            autopayment.setSum(BigDecimal.ZERO);
            autopayment.setPeriod(new PeriodWithTime(LocalDateTime.now(), null));
            autopayment.setAccessToken(null);

        } else {
            mode.toAutopayment(autopayment);
            try {
                // registerOrder receives the sum that mode.toAutopayment has just set. If it
                // throws, the new record is not saved.
                result = registerOrder.apply(autopayment.getSum());
            } catch (Exception e) {
                // A BGRuntimeException that wraps a BGException is unwrapped, so the caller sees
                // the original BGException. Every other failure reaches the caller as a
                // BGException, wrapped if needed.
                if (e instanceof BGRuntimeException) {
                    if (e.getCause() instanceof BGException) {
                        throw (BGException) e.getCause();
                    }
                    throw new BGException(e);
                }
                if (e instanceof BGException) {
                    throw (BGException) e;
                }
                throw new BGException(e);
            }
        }
        updateAutopayment(autopayment);
        return result;
    }

    /**
     * Действия при отключении автоплатежа
     *
     * @param autopayment {@link Autopayment}
     * @throws BGException
     */
    public void autopaymentOff(Autopayment autopayment) throws BGException {
        // Переопределяется реализацией автоплатежа конкретного провайдера.
    }

    /**
     * By default direct charging is refused with a user-facing message; a provider subclass must
     * override this to support it.
     */
    public void invokeAutopayment(int contractId, BigDecimal amount) throws Exception {
        throw new BGMessageException("Операция не поддерживается");
    }

    /**
     * Регистрация автоплатежа
     *
     * @param con               Connection - соединение с БД
     * @param moduleId          ID модуля
     * @param contractId        Ид лицевого счета абонента
     * @param mode              {@link ContractAutopaymentMode}
     * @param registerFunction  действие регистрации совершения оплаты
     * @return {@link Autopayment}
     * @throws Exception
     */
    public static <T> Autopayment registerAutopayment(
            final Connection con, final int moduleId,
            final AbstractAutopaymentManager autopaymentManager,
            final int contractId,
            final ContractAutopaymentMode mode,
            final ThrowingFunction<Autopayment, T> registerFunction) throws Exception {

        // Follows the same steps as the instance registerAutopayment, but the callback gets the
        // whole Autopayment and may be null. Its exceptions propagate unchanged, and the saved
        // record is returned.
        Autopayment autopayment = autopaymentManager.getCurrentAutopayment(contractId);

        if (autopayment != null) {
            if (autopayment.getMode() != AutopaymentMode.OFF) {
                autopaymentManager.autopaymentOff(autopayment);
            }
            if (mode.getMode() != autopayment.getMode()) {
                autopayment.getPeriod().setLocalDateTimeTo(LocalDateTime.now());
                autopaymentManager.updateAutopayment(autopayment);
                autopayment = null;
            }
        } else if (mode.getMode() == AutopaymentMode.OFF) {
            throw new BGMessageException("Автоплатеж не подключен.", "autopayment.notFound");
        }

        if (autopayment == null) {
            autopayment = new Autopayment().setContractId(contractId);
        }
        if (mode.getMode() == AutopaymentMode.OFF) {
            autopayment.setMode(AutopaymentMode.OFF);
            autopayment.setModeData("");
            autopayment.setSum(BigDecimal.ZERO);
            autopayment.setPeriod(new PeriodWithTime(LocalDateTime.now(), null));
            autopayment.setAccessToken(null);

        } else {
            mode.toAutopayment(autopayment);
            if (registerFunction != null) {
                // This runs after mode.toAutopayment and before the save, so changes the callback
                // makes to the autopayment are stored. A failure here leaves the new record
                // unsaved.
                registerFunction.applyThrows(autopayment);
            }
        }
        autopaymentManager.updateAutopayment(autopayment);
        return autopayment;
    }

    /**
     * Отключение автоплатежа
     *
     * @param con                        Connection - соединение с БД
     * @param moduleId                   ID модуля
     * @param contractId                 Ид лицевого счета абонента
     * @throws Exception
     */
    public static void unregisterAutopayment(
            final Connection con, final int moduleId,
            final AbstractAutopaymentManager autopaymentManager,
            final int contractId) throws Exception {
        Autopayment autopayment = autopaymentManager.getCurrentAutopayment(contractId);
        // Does nothing when there is no current record. Otherwise the hook is called even for an
        // OFF record, and the record is closed without opening a new OFF record.
        if (autopayment != null) {
            autopaymentManager.autopaymentOff(autopayment);
            autopayment.getPeriod().setLocalDateTimeTo(LocalDateTime.now());
            autopaymentManager.updateAutopayment(autopayment);
        }
    }
}
