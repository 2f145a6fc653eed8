/*
 * Shared login handling for one module: each instance is bound to one connection and one module
 * id, and it builds table names such as user_login_<mid>, user_alias_<mid> and radius_pair_<mid>
 * from that id. The base class reads, lists, validates and deletes logins, aliases and RADIUS
 * attribute pairs, and it logs password changes. Subclasses supply row mapping, creation, update,
 * alias checks and the module-specific parts of a move. A move to another contract takes one of
 * two paths: moveLogin reassigns the existing row, while wrapLogin either delegates to moveLogin
 * or splits the login at a date into a closed old row and a copied new row. Many methods print SQL
 * errors and return an empty or null result instead of throwing.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.MonthForRecalc;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractNoteDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;

/**
 * Жизненный цикл логина
 */
public abstract class LoginManager {

    /**
     * Every query in this class runs on this connection, and no method here commits or rolls back,
     * so a multi-statement operation is only atomic if the connection's transaction settings make
     * it so.
     */
    protected Connection con;

    /**
     * Set once in the constructor to user_login_<mid>. It is used by getLoginById,
     * getContractLogins and checkLogin, while other methods rebuild the same name from mid.
     */
    protected String tableName;

    /**
     * Module id. It is appended to every per-module table name and is also written to, and matched
     * in, log_login_pswd rows.
     */
    protected int mid;

    /**
     * получение соответствующего модулю класс-менеджера логинов
     *
     * @param module
     * @param con
     * @param moduleId
     * @return
     */
    public static LoginManager getLoginManager(String module, Connection con, int moduleId) {
        LoginManager result = null;
        Class<?> clazz = null;
        try {
            if (clazz != null) {
                result = (LoginManager) clazz.getConstructors()[0].newInstance(con, moduleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * tableName is derived from mid only here, so changing mid afterwards would leave tableName
     * pointing at the old module's table.
     */
    public LoginManager(Connection con, int mid) {
        this.con = con;
        this.mid = mid;
        this.tableName = "user_login_" + this.mid;
    }

    /**
     * удаление логина ( рабочий )
     *
     * @param id
     *            идентификатор логина
     */
    public void deleteLogin(int id) {
        // Removes the login row and then every dependent row keyed by its id: aliases, this
        // module's password-change log entries and attribute pairs. Attribute sets and IP pairs
        // are removed only when those tables exist. Each statement runs on its own, so an
        // exception partway leaves the earlier deletes applied, and the exception is only printed.
        try {
            String query = null;
            PreparedStatement ps = null;

            // удаление logon'a
            query = "DELETE FROM user_login_" + mid + " WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            // удаление alias'ов
            query = "DELETE FROM user_alias_" + mid + " WHERE login_id =?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            // очистка лога смены паролей
            query = "DELETE FROM log_login_pswd WHERE mid=? AND lid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, mid);
            ps.setInt(2, id);
            ps.executeUpdate();
            ps.close();

            query = "DELETE FROM radius_pair_" + mid + " WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            // The set and IP tables are checked with ServerUtils.tableExists first, so a module
            // without them does not fail at this point.
            if (ServerUtils.tableExists(con, "radius_pair_set_" + mid)) {
                query = "DELETE FROM radius_pair_set_" + mid + " WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, id);
                ps.executeUpdate();
                ps.close();
            }

            if (ServerUtils.tableExists(con, "radius_pair_ip_" + mid)) {
                query = "DELETE FROM radius_pair_ip_" + mid + " WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, id);
                ps.executeUpdate();
                ps.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * получение логина из БД
     *
     * @param id
     *            идентификатор логина
     * @return
     */
    public Login getLoginById(int id) {
        // Returns null both when no row has this id and when the query fails. Turning the row into
        // a Login is left to the subclass's getLoginFromResultSet.
        Login result = null;

        try {
            String query = "SELECT * FROM " + tableName + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = getLoginFromResultSet(rs);
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }



    /**
     * перенос логина другому договору от даты начала подключения логина этого
     * договора
     *
     * @param login
     *            логин для переноса
     * @param cidFrom
     *            договор, откуда переносим
     * @param cidTo
     *            договор, куда переносим
     * @param objectTo
     *            многоабоненский договор, куда переносим
     * @throws Exception
     */
    public void moveLogin(Login login, int cidFrom, int cidTo, int objectTo, int userId) throws Exception {
        // A login without a start date is rejected before anything is changed or noted.
        if (login.getDate1() == null) {
            throw new BGException("Невозможно перенести логин. Нет даты начала действия.");
        }


        // An open-ended login gets the current date as its end date, but only on the passed
        // object. The UPDATE below writes cid and object_id, not date2.
        if (login.getDate2() == null) {
            login.setDate2(new Date());
        }

        // меняем договор для записи во всех таблицах, имеющих отношение к
        // логину, и очищаем аттрибуты (session)
        try {

            // Module-specific data is moved first. If that throws, the login row keeps its old
            // contract, and the failure is rethrown as a BGException carrying the original
            // message.
            moveLoginData(login, cidFrom, cidTo);

            String query = "UPDATE user_login_" + mid + " SET cid=?, object_id=? WHERE id=?";
            PreparedStatement psMoveLogin = con.prepareStatement(query);
            psMoveLogin.setInt(1, cidTo);
            psMoveLogin.setInt(2, objectTo);
            psMoveLogin.setInt(3, login.getId());
            psMoveLogin.executeUpdate();
            psMoveLogin.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new BGException("Ошибка переноса: " + e.getMessage());
        }

        // запись памяток
        ContractUtils cu = new ContractUtils(con);
        // The notes are written only after the database move succeeded. The same text, naming both
        // contract titles, is saved first for cidFrom and then, after the id is reset to 0, for
        // cidTo.
        StringBuilder memoText = new StringBuilder(300).append("Логин ").append(login.getLogin())
                .append(" перенесен из договора ").append(cu.getContractTitle(cidFrom, true)).append(" в договор ")
                .append(cu.getContractTitle(cidTo, true));
        ContractNoteDao contractNoteDao = new ContractNoteDao(con);
        ContractNote contractNote = new ContractNote().setTitle("Перенесен логин").setComment(memoText.toString()).setUserId(userId).setContractId(cidFrom);
        contractNoteDao.update(contractNote);
        contractNote.setId(0);
        contractNote.setContractId(cidTo);
        contractNoteDao.update(contractNote);

    }

    /**
     * Перенос данных логина в другой договор с отрывом. В старом логине
     * выставляем дату окончания отррыва, в вновь созданном выставляем дату
     * начала действия.
     *
     * @param login
     *            Логин для переноса
     * @param cidTo
     *            Договор, куда переносим
     * @param dateOpen
     *            Дата начала действия нового логина
     * @throws Exception
     */
    public void wrapLogin(Login login, int cidTo, int objectTo, Date dateClose, Date dateOpen, int userId) throws Exception {
        if (login.getDate1() == null) {
            throw new BGException("Невозможно перенести логин. Нет даты начала действия.");
        }
        // логин уже был закрыт. нечего больше делать
        if (login.getDate2() != null && TimeUtils.dateBeforeOrEq(login.getDate2(), dateClose)) {
            return;
        }

        // Если дата открытия перенесенного договора старше, чем дата открытия
        // логина,
        // то данные логина целиком переносим в новый договор, а не отрываем
        if (TimeUtils.dateBeforeOrEq(dateOpen, login.getDate1())) {
            // On this path dateClose is not used, and the old contract is taken from the login
            // itself.
            moveLogin(login, login.getContractId(), cidTo, objectTo, userId);
        } else {
            // Split path: the login row is copied with only cid, date1 and object_id overridden
            // through valueMap.
            TableCopier tableCopier = new TableCopier(con);
            Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
            valueMap.put("cid", new ColumnValue(true, cidTo));
            valueMap.put("date1", new ColumnValue(true, dateOpen));
            valueMap.put("object_id", new ColumnValue(true, objectTo));

            // The returned id of the copied row is what the aliases, attribute rows and the
            // subclass hook are re-keyed to below.
            int newLoginId = tableCopier.copyRecord("user_login_" + mid, "id=" + login.getId(), valueMap);

            // The old row is closed at dateClose both in the table and on the object, so the later
            // steps and the wrapLoginData call see it as ended.
            tableCopier.updateColumn("user_login_" + mid, "date2", TimeUtils.formatSQLDate(dateClose), "id=" + login.getId());
            login.setDate2(dateClose);

             // The new login is read back from the table, so wrapLoginData receives the copied row
             // as stored rather than a hand-built object.
             Login loginTo = getLoginById(newLoginId);

            // обработка поля id алиасов
            String aliasTable = "user_alias_" + mid;

            // valueMap is reused for each table: it is cleared and refilled with only the key
            // column that must point at the new login.
            valueMap.clear();
            valueMap.put("login_id", new ColumnValue(true, newLoginId));
            // Aliases are copied, not moved, so the closed old login keeps its alias rows as well.
            tableCopier.copyRecord(aliasTable, "login_id=" + login.getId(), valueMap);


            String radiusAttributesTable = "radius_pair_" + mid;
            if (ServerUtils.tableExists(con, radiusAttributesTable)) {
                valueMap.clear();
                valueMap.put("id", new ColumnValue(true, newLoginId));
                tableCopier.copyRecord(radiusAttributesTable, "id=" + login.getId(), valueMap);
            }

            String attributeSetTable = "radius_pair_set_" + mid;
            if (ServerUtils.tableExists(con, attributeSetTable)) {
                valueMap.clear();
                valueMap.put("id", new ColumnValue(true, newLoginId));
                tableCopier.copyRecord(attributeSetTable, "id=" + login.getId(), valueMap);
            }

            // The subclass hook runs after the shared tables are copied and before the notes are
            // written, and it receives both dates and the same TableCopier.
            doSpecificWrapActions(newLoginId, dateOpen, dateClose, login, tableCopier);

            // запись памяток
            ContractUtils cu = new ContractUtils(con);
            StringBuilder memoText = new StringBuilder(300);
            memoText.append("Логин ");
            memoText.append(login.getLogin());
            memoText.append(" перенесен из договора ");
            memoText.append(cu.getContractTitle(login.getContractId(), true));
            memoText.append(" в договор ");
            memoText.append(cu.getContractTitle(cidTo, true));
            memoText.append(" с даты ");
            memoText.append(TimeUtils.formatDate(dateOpen));
            ContractNoteDao contractNoteDao = new ContractNoteDao(con);
            // login.getContractId() still returns the old contract here, because the split path
            // never changes cid on the old row.
            ContractNote contractNote = new ContractNote().setTitle("Перенесен логин с даты").setComment(memoText.toString()).setUserId(userId).setContractId(login.getContractId());
            contractNoteDao.update(contractNote);
            contractNote.setId(0);
            contractNote.setContractId(cidTo);
            contractNoteDao.update(contractNote);

            // Module-specific splitting runs last, after the notes are written. An exception
            // thrown here propagates to the caller with the copies and notes already in place.
            wrapLoginData(login, loginTo);

        }

    }

    /**
     * Called only from the split path of wrapLogin, once the new login row, its aliases and its
     * attribute rows exist.
     */
    protected abstract void doSpecificWrapActions(int newLoginId, Date dateOpen, Date dateClose, Login login, TableCopier tableCopier) throws SQLException;;

    /**
     * необходимые модулю действия по переносу логина из одного договора в
     * другой полное
     *
     * @param login
     * @param cidFrom
     * @param cidTo
     * @throws SQLException
     */
    protected abstract void moveLoginData(Login login, int cidFrom, int cidTo) throws SQLException;

    /**
     * Необходимые модулю действия для разрыва данных при переносе
     * логина.
     *
     */
    protected abstract void wrapLoginData(Login login, Login loginTo) throws SQLException;

    /**
     * логика перерасчета после переноса есть не во всех полноценных модулях
     *
     * @param monthForRecalc
     * @param cidFrom
     * @param cidTo
     * @throws SQLException
     */
    public abstract void recalcAfterMove(MonthForRecalc monthForRecalc, int cidFrom, int cidTo) throws SQLException;

    /**
     * проверка на активные сессии
     *
     * @param lid
     * @return
     */
    public boolean hasActiveSessions(int lid) {
        // The base implementation reports no active sessions for any login id.
        boolean boo = false;
        return boo;
    }

    /**
     * возвращает список алиасов
     *
     * @param lid
     *            логин
     * @return
     */
    public String getLoginAliases(int lid) {
        // Builds text like "[ a, b ]" that loginsList appends directly after the login number. An
        // existing alias table with no rows gives "[  ]", and a missing table gives an empty
        // string.
        StringBuffer aliases = new StringBuffer();
        PreparedStatement ps = null;
        String query = null;

        // This local variable hides the tableName field, so the query below reads the alias table,
        // not the login table.
        String tableName = "user_alias_" + mid;

        try {
            if (ServerUtils.tableExists(con, tableName)) {
                aliases.append("[ ");
                query = "SELECT login_alias FROM " + tableName + " WHERE login_id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, lid);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // isLast decides whether a separator is added: rows a, b and c produce "a, b,
                    // c".
                    aliases.append(rs.isLast() ? rs.getString(1) : rs.getString(1) + ", ");
                }
                aliases.append(" ]");
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aliases.toString();
    }

    /**
     * Выборка логинов по договору
     *
     * @param cid
     *            Идентификатор договора
     * @return
     */
    public List<Login> getContractLogins(int cid) {
        // Rows are ordered by the login column. The list is empty both when the contract has no
        // logins and when the query fails.
        List<Login> result = new ArrayList<Login>();

        String query = "SELECT * FROM " + tableName + " WHERE cid=? ORDER BY login";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, cid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getLoginFromResultSet(rs));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public void loginsList(Element logins, int cid) {
        loginsList(logins, cid, null, null);
    }

    public void loginsList(Element logins, int cid, Date dateFrom, Date dateTo) {
        Document doc = logins.getOwnerDocument();
        for (Login login : getContractLogins(cid)) {
            // Filtering applies only when both bounds are given. If either bound is null, every
            // login of the contract is listed.
            if (dateFrom != null && dateTo != null) {
                if (!TimeUtils.checkDateIntervalsIntersection(login.getDate1(), login.getDate2(), dateFrom, dateTo)) {
                    continue;
                }
            }

            String id = String.valueOf(login.getId());
            // For example, login 1234 with the single alias x gets the title "1234[ x ]".
            String title = login.getLogin() + getLoginAliases(login.getId());

            Element item = doc.createElement("item");
            logins.appendChild(item);
            item.setAttribute("id", id);
            item.setAttribute("title", title);
            item.setAttribute("date1", TimeUtils.formatDate(login.getDate1()));
            item.setAttribute("date2", TimeUtils.formatDate(login.getDate2()));
        }
    }

    /**
     * получение логина по идентификатору
     *
     * @param lid
     *            идентификатор логина
     * @return
     */
    public String getLoginTitle(int lid) {
        // The empty string is returned both for an unknown id and for a failed lookup, since
        // getLoginById gives null in both cases.
        String title = "";
        Login login = getLoginById(lid);
        if (login != null) {
            title = String.valueOf(login.getLogin());
        }
        return title;
    }


    /**
     * смена пароля логина
     *
     * @param lid
     *            идентификатор логина
     * @param pswd
     *            пароль
     * @param user
     *            user
     */
    public void updatePassword(int lid, String pswd, int user) {
        try {
            String query = "UPDATE user_login_" + mid + " SET pswd=? WHERE id=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, pswd);
            ps.setInt(2, lid);

            // The log entry is written only when a row was actually updated, so an unknown lid
            // leaves no log record.
            if (ps.executeUpdate() > 0) {
                ps.close();
                logPswdChange(lid, user); // пишем в лог об измении параметра
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * логирование смены пароля
     *
     * @param loginId
     *            идентификатор логина
     * @param userId
     *            идентификатор пользователя
     */
    public void logPswdChange(int loginId, int userId) {
        // The insert relies on the table's column order: current time, user id, module id, login
        // id. deleteLogin later clears these rows by mid and lid.
        String query = "INSERT INTO log_login_pswd VALUES ( now(), ?, ?, ? )";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, userId);
            ps.setInt(2, mid);
            ps.setInt(3, loginId);
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * загрузка и обновление атрибутов
     *
     * @param lid
     *            идентификатор логина
     * @param attributes
     *            атрибуты: имя, значение, realm
     * @throws SQLException
     */
    public final void updateAttributes(int lid, List<String[]> attributes) throws SQLException {
        // Replaces the whole attribute set. Existing pairs are deleted first, so an empty list
        // clears every pair for the login.
        String query = "DELETE FROM radius_pair_" + mid + " WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        ps.executeUpdate();
        ps.close();
        query = "INSERT INTO radius_pair_" + mid + " ( id, pair_name, pair_value, pair_realm ) VALUES ( ?, ?, ?, ? )";
        ps = con.prepareStatement(query);
        // The id parameter is bound once and kept for every execution, and only the three text
        // parameters change per row.
        ps.setInt(1, lid);
        assert attributes != null;
        for (String[] attr : attributes) {
            // Each entry must hold name, value and realm. The asserts act only when assertions are
            // enabled, and a null element or a shorter array otherwise throws after the delete has
            // already run.
            assert attr.length == 3;
            // Values are trimmed before storage, so " x " is stored as "x".
            String name = attr[0].trim();
            String value = attr[1].trim();
            String realm = attr[2].trim();
            ps.setString(2, name);
            ps.setString(3, value);
            ps.setString(4, realm);
            ps.executeUpdate();
        }
        ps.close();
    }

    /**
     * возвращает список пар атрибутов определенной учетной записи
     *
     * @param login
     *            логин
     * @return
     */
    public final Map<String, List<String[]>> loadAVPPairs(final Login login) {
        // Groups the login's pairs by realm, trimmed and lowercased, with a blank realm filed
        // under "default". For example, rows (A,1,"") and (B,2," VPN ") give default→[[A,1]] and
        // vpn→[[B,2]]. A null realm stops the read at trim, and the pairs grouped so far are
        // returned.
        Map<String, List<String[]>> avp = new HashMap<String, List<String[]>>();
        try {
            StringBuilder query_sb = new StringBuilder().append("SELECT pair_name, pair_value, pair_realm FROM radius_pair_").append(mid).append(" WHERE id=?");
            PreparedStatement ps = con.prepareStatement(query_sb.toString());
            ps.setInt(1, login.getId());
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                String pair_realm = rs.getString(3).trim().toLowerCase();
                if (pair_realm.length() == 0) {
                    pair_realm = "default";
                }
                List<String[]> pairs = avp.get(pair_realm);
                if (pairs == null) {
                    pairs = new ArrayList<String[]>();
                    avp.put(pair_realm, pairs);
                }
                // Each stored entry holds only the name and the value, because the realm is
                // already the map key.
                pairs.add(new String[] { rs.getString(1), rs.getString(2) });
            }

            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return avp;
    }

    /**
     * добавление логина
     *
     * @param login
     *            логин
     */
    public abstract Login addLogin(Login login, Preferences moduleSetup);

    /**
     * обновление логина
     *
     * @param login
     *            логин
     */
    public abstract void updateLogin(Login login);

    /**
     * Проверка - доступен ли логин
     *
     * @param moduleSetup
     *            Настройки модуля
     * @return null - все нормально. Иначе сообщение об ошибке
     */
    public String checkLoginAvailable(Preferences moduleSetup) {
        // Checks whether an automatic login number is still free below top.nocard.login, which
        // defaults to 10000. A null result means a login is available, but a query failure is
        // printed and also returns null.
        String result = null;

        String query = null;
        PreparedStatement ps = null;

        try {
            int login = 0;

            int topNocardLogin = moduleSetup.getInt("top.nocard.login", 10000);
            query = "SELECT MAX(login) FROM user_login_" + mid + " WHERE login<" + topNocardLogin;

            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                login = rs.getInt(1);
            }
            ps.close();

            // With no logins, or only non-positive ones, the candidate is 0; otherwise it is the
            // highest login plus one. With the limit at 10000, a highest login of 9998 gives 9999,
            // which is available, and 9999 gives 10000, which is reported as exhausted.
            if (login <= 0) {
                login = 0;
            }
            else {
                login++;
            }

            if (login >= topNocardLogin) {
                result = "Нет свободных логинов в пределах top.nocard.login=" + topNocardLogin;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * глобальная проверка логина
     *
     * @param login
     *            логин
     * @return
     */
    public String checkLogin(Login login) {
        // Looks for another row (one with a different id) with the same login number whose
        // validity period overlaps this login's period, where a null date on either side counts as
        // unbounded.
        java.sql.Date sqlDate1 = TimeUtils.convertDateToSqlDate(login.getDate1());
        java.sql.Date sqlDate2 = TimeUtils.convertDateToSqlDate(login.getDate2());

        String query = "SELECT id FROM " + tableName + " WHERE login=? AND id!=? " +
                " AND (date1 IS NULL OR ? IS NULL OR date1<=?) AND (date2 IS NULL OR ? IS NULL OR date2>=?) " +
                " LIMIT 1";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setLong(1, login.getLogin());
            ps.setInt(2, login.getId());

            // Parameters 3 and 4 bind the new end date and parameters 5 and 6 the new start date,
            // so a row conflicts when it starts no later than the new end and ends no earlier than
            // the new start. When the new login has no end date, "? IS NULL" is true, so any start
            // date overlaps.
            ps.setDate(3, sqlDate2);
            ps.setDate(4, sqlDate2);
            ps.setDate(5, sqlDate1);
            ps.setDate(6, sqlDate1);

            try (ResultSet rs = ps.executeQuery()) {
                // Only the first conflict is reported. The contract title is added to the message
                // only when both the conflicting login and its contract can be loaded.
                if (rs.next()) {
                    StringBuilder error = new StringBuilder(200);
                    error.append("Конфликт логина ");
                    Login conflictLogin = getLoginById(rs.getInt(1));
                    if (conflictLogin != null) {
                        Contract contract = ContractDao.getContract(con, conflictLogin.getContractId());
                        if (contract != null) {
                            error.append(", договор ").append(contract.getTitle());
                        }
                    }
                    return error.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any non-null result, including this query-error text, means the login should not be
            // accepted.
            return "Ошибка " + ex.getMessage();
        }

        return null;
    }

    /**
     * проверка конфликтов алиасов
     *
     * @param login логин
     * @param aliases массив алиасов
     * @return
     */
    public abstract String checkAliases(Login login, Set<String> aliases);

    /**
     * глобальная проверка алиасов логина
     *
     * @param login логин
     * @param aliases массив алиасов
     * @return
     */
    public String checkConflictAliases(Login login, Set<String> aliases) {
        // Uses the same period-overlap rule as checkLogin, but it matches the given aliases
        // case-insensitively against the aliases of other logins in the module.
        java.sql.Date sqlDate1 = TimeUtils.convertDateToSqlDate(login.getDate1());
        java.sql.Date sqlDate2 = TimeUtils.convertDateToSqlDate(login.getDate2());

        String query = null;

        query = "SELECT alias.login_id FROM user_alias_" + mid + " AS alias " +
                " INNER JOIN user_login_" + mid + " AS login ON alias.login_id=login.id " +
                " WHERE LCASE(alias.login_alias)=LCASE(?) AND alias.login_id!=? " +
                " AND (login.date1 IS NULL OR ? IS NULL OR login.date1<=?) AND (login.date2 IS NULL OR ? IS NULL OR login.date2>=?) " +
                " LIMIT 1";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            // Parameters 2 to 6 stay fixed for every alias, and only parameter 1, the alias text,
            // changes on each pass.
            ps.setInt(2, login.getId());

            ps.setDate(3, sqlDate2);
            ps.setDate(4, sqlDate2);
            ps.setDate(5, sqlDate1);
            ps.setDate(6, sqlDate1);

            // Checking stops at the first conflicting alias. An empty set returns null without
            // running the query.
            for (String token : aliases) {
                ps.setString(1, token);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        StringBuilder error = new StringBuilder(200)
                                .append("Конфликт алиаса \"").append(token).append("\" ");
                        Login conflictLogin = getLoginById(rs.getInt(1));
                        if (conflictLogin != null) {
                            Optional.ofNullable(ContractDao.getContract(con, conflictLogin.getContractId()))
                                    .ifPresent(a -> error.append(", договор ").append(a.getTitle()));
                        }
                        return error.toString();
                    }
                    else {
                        aliases.add(token);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Ошибка " + ex.getMessage();
        }

        return null;
    }

    /**
     * обновление алиасов логина
     *
     * @param lid
     *            идентификатор логина
     * @param aliases
     *            массив алиасов
     */
    public void updateAliases(int lid, Set<String> aliases) throws SQLException {
        // Replaces every alias of the login: all are deleted, then each given alias is inserted. A
        // failed insert leaves only the aliases inserted before it, and the exception is passed
        // on.
        String query = "DELETE FROM user_alias_" + mid + " WHERE login_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, lid);
            ps.executeUpdate();
        }
        // The positional insert requires user_alias_<mid> to have exactly two columns, with the
        // login id first and the alias text second.
        query = "INSERT INTO user_alias_" + mid + " VALUES ( ?, ? )";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, lid);
            for (String al : aliases) {
                ps.setString(2, al);
                ps.executeUpdate();
            }
        }

    }

    /**
     * Maps one row of user_login_<mid>, read with SELECT *, to a Login. getLoginById and
     * getContractLogins depend on it.
     */
    protected abstract Login getLoginFromResultSet(ResultSet  rs ) throws SQLException   ;


}
