/*
 * Serves billing contract data through a web API, using the request and setup inherited from
 * WebApiBase. Each public method reads request parameters and fetches data through the kernel DAOs
 * and managers. It then puts scalars or lists of string maps into the shared dataMap, or records
 * an error code and message through setError. Most methods first parse contractId; a missing or
 * non-positive value gives error 3, an unknown contract gives error 1 where checked, and a wrong
 * password gives error 2. Each method opens its own database connection in try-with-resources, and
 * the two payment methods fill a SearchResult that paymentList then renders through a second
 * connection.
 */
package ru.seltevo.bgbilling.server.api.webapi;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.bean.CDATA;
import ru.seltevo.bgbilling.kernel.auth.AuthModes;
import ru.seltevo.bgbilling.kernel.auth.ModuleUser;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractModuleManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalanceManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameters;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.bgbilling.plugins.news.common.bean.News;
import ru.seltevo.bgbilling.plugins.news.server.bean.NewsManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Реализация WEB API.
 *
 */
public class WebApi extends WebApiBase {

    @Resource
    private TariffOptionService tariffOptionService;

    /**
     * Hands the servlet request to the base class, which every handler below reads its parameters
     * from.
     */
    public WebApi(HttpServletRequest request) {
        super(request);
    }

    /**
     * Authenticates by login and the midAuth module id, and on success exposes the contract's id
     * and title in dataMap. An unknown login gives error 1, and a password that matches neither
     * stored form gives error 2.
     */
    public void login() {

        final String login = request.getParameter("login");
        final String password = request.getParameter("password");
        final String authModuleId = request.getParameter("midAuth");

        // The auth mode map starts empty on every call and is filled by loadConfig from the
        // current setup before the lookup reads it.
        Map<Integer, List<Integer>> authModes = new HashMap<>();
        AuthModes.loadConfig(setup, 0L, authModes);

        ModuleUser moduleUser = AuthModes.findModuleUserUserByLogin(login, authModuleId, authModes);
        if (moduleUser != null) {
            // The guard skips building the toString text when debug logging is off.
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("moduleUser = [" + moduleUser.toString() + "]");
            }

            // в БД пароль может быть сохранен в виде хеша
            if (!moduleUser.getPassword().equals(password) && !moduleUser.getPassword().equals(Utils.getDigest(password, "utf-8"))) {
                // Reached only when the request password differs from both the stored value and
                // the utf-8 digest of the request password; a match on either comparison accepts
                // the login.
                setError(2, "Ошибка пароля");
            } else {
                dataMap.put("contractId", moduleUser.getContractId());
                dataMap.put("contractTitle", moduleUser.getContractTitle());
            }

        } else {
            setError(1, "Договор не найден");
        }
    }

    /**
     * Lists the parameters in the contract's parameter group, one map per parameter. Prefs are
     * resolved from the group's ids, then values are fetched per contract. An unknown contract
     * adds no contractParameters entry and sets no error.
     */
    public void contractParameters() throws Exception {

        // parseInt falls back to 0, so an absent, unparsable, zero or negative id all take the
        // error 3 branch.
        final int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
        if (contractId > 0) {
            try (final Connection con = setup.getDBConnection()) {
                final Contract contract = ContractDao.getContract(con, contractId);
                if (contract != null) {
                    final Set<Integer> parameterIds = ContractParameters.getContractParameterIdsInGroup(contract.getParamGroupId(), con);
                    final List<ContractParameterPref> paramList = ContractParameters.getContractParameterPrefList(parameterIds, con);
                    final Map<Integer, String> paramValues = ContractParameters.getContractParameterValue(paramList, contract.getId(), con);

                    final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                    // Output order follows paramList, and each LinkedHashMap keeps its keys in
                    // insertion order for the response.
                    for (ContractParameterPref contractParameterPref : paramList) {
                        final Map<String, String> map = new LinkedHashMap<String, String>();
                        map.put("id", String.valueOf(contractParameterPref.getId()));
                        map.put("typeId", String.valueOf(contractParameterPref.getType().getId()));
                        map.put("title", contractParameterPref.getTitle());
                        map.put("read", String.valueOf(contractParameterPref.isRead()));
                        map.put("write", String.valueOf(contractParameterPref.isWrite()));
                        // Map.get yields null when the contract has no stored value for this
                        // parameter, so "value" can be null while the other fields are always
                        // filled.
                        map.put("value", paramValues.get(contractParameterPref.getId()));
                        map.put("alwaysVisible", String.valueOf(contractParameterPref.isAlwaysVisible()));
                        list.add(map);
                    }
                    dataMap.put("contractParameters", list);
                }
            }
        } else {
            setError(3, "Не задан код договора");
        }
    }

    /**
     * Reports the contract's convergence balance as of the current moment as a formatted sum plus
     * a currency label. An unknown contract gives error 1.
     */
    public void contractBalance() throws Exception {

        final int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
        if (contractId > 0) {
            // A ConnectionSet is used here instead of a plain Connection because the balance
            // manager takes the set, while the contract lookup uses its single connection.
            try (ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true)) {
                final Contract contract = ContractDao.getContract(connectionSet.getConnection(), contractId);
                if (contract != null) {
                    ConvergenceBalanceManager convergenceBalanceManager = ConvergenceBalanceManager.getInstance();
                    ConvergenceBalance convergenceBalance = convergenceBalanceManager.getBalance(connectionSet, contractId, System.currentTimeMillis());

                    // The pattern comes from configuration. With the default, 1234567.5 becomes
                    // "1,234,567.50" under US symbols, and 0.5 becomes ".50" because "#" before
                    // the point prints no leading zero. Separators follow the default locale, and
                    // rounding is half-even.
                    final DecimalFormat decimalFormat = new DecimalFormat(setup.get("web.api.contract.balance.format.pattern", "###,###,###,###.00"));
                    dataMap.put("sum", decimalFormat.format(convergenceBalance.getBalance()));
                    dataMap.put("currencyTitleMedium", setup.get("client.gui.currency.title.medium", "руб."));

                } else {
                    setError(1, "Договор не найден");
                }
            }
        } else {
            setError(3, "Не задан код договора");
        }
    }

    /**
     * Searches payments of the contract within the period built from date1 and date2, then renders
     * them through paymentList.
     */
    public void contractPayments() throws Exception {

        final int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
        if (contractId > 0) {
            try (final Connection con = setup.getDBConnection()) {
                // members defaults to 1 when the parameter is absent or unparsable and is passed
                // through unchanged to the DAO search.
                final int members = Utils.parseInt(request.getParameter("members"), 1);

                final SearchResult<Payment> searchResult = new SearchResult<>();
                searchResult.setPeriod(Utils.parsePeriod(request.getParameter("date1"), request.getParameter("date2"), new Period()));

                // The DAO fills searchResult in place. paymentList later reads both its list and
                // its sum, so this call must come first.
                new PaymentDao(con).searchPaymentList(searchResult, contractId, members);

                paymentList(searchResult);
            }
        } else {
            setError(3, "Не задан код договора");
        }
    }

    /**
     * Like contractPayments, but asks the DAO for the latest payments instead of a date range.
     * lastPayments defaults to 3 and members to 1.
     */
    public void lastContractPayments() throws Exception {

        final int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
        if (contractId > 0) {
            try (final Connection con = setup.getDBConnection()) {
                final int members = Utils.parseInt(request.getParameter("members"), 1);
                final int lastPayments = Utils.parseInt(request.getParameter("lastPayments"), 3);

                final SearchResult<Payment> searchResult = new SearchResult<>();
                new PaymentDao(con).searchLastPaymentList(searchResult, contractId, members, lastPayments);

                paymentList(searchResult);
            }
        } else {
            setError(3, "Не задан код договора");
        }
    }

    /**
     * Lists the contract's tariff plan assignments, filtered by the entityMid and entityId
     * parameters, which default to -1. Each assignment is joined to its plan's web title.
     */
    public void contractTarifPlans() throws Exception {
        final int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
        if (contractId > 0) {
            try (final Connection con = setup.getDBConnection()) {

                final LocalDate now = null;
                final int emid = Utils.parseInt(request.getParameter("entityMid"), -1);
                final int eid = Utils.parseInt(request.getParameter("entityId"), -1);
                final List<ContractTariff> contractTariffList = new ContractTariffDao(con).list(contractId, now, emid, eid);
                // список тарифных планов
                final TariffPlanDao tariffPlanDao = new TariffPlanDao(con);
                // The whole plan map is loaded once before the loop, so each assignment costs only
                // a map lookup rather than a query.
                final Map<Integer, TariffPlan> tariffPlanMap = tariffPlanDao.getTariffPlanMap();
                tariffPlanDao.close();

                final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (ContractTariff contractTariff : contractTariffList) {
                    // A fresh Period is built from the assignment's bounds so the same value feeds
                    // dateFrom, dateTo and the combined period text.
                    final Period period = new Period(contractTariff.getPeriod().getDateFrom(), contractTariff.getPeriod().getDateTo());
                    final TariffPlan tariffPlan = tariffPlanMap.get(contractTariff.getTariffPlanId());
                    // An assignment whose plan id is absent from the map gets the title "???"
                    // instead of failing.
                    final String contractTariffTitle = tariffPlan == null ? "???" : tariffPlan.getTitleWeb();
                    final Map<String, String> map = new LinkedHashMap<String, String>();
                    map.put("id", String.valueOf(contractTariff.getId()));
                    map.put("tariffPlanId", String.valueOf(contractTariff.getTariffPlanId()));
                    map.put("title", contractTariffTitle);
                    map.put("dateFrom", TimeUtils.formatDate(period.getDateFrom()));
                    map.put("dateTo", TimeUtils.formatDate(period.getDateTo()));
                    map.put("period", TimeUtils.formatPeriod(period));
                    map.put("comment", contractTariff.getComment());
                    map.put("pos", String.valueOf(contractTariff.getPosition()));
                    list.add(map);
                }
                // The response key is spelled "contractTarifPlans", the same as the method name;
                // clients read it under that exact key.
                dataMap.put("contractTarifPlans", list);
            }
        } else {
            setError(3, "Не задан код договора");
        }
    }

    /**
     * Lists tariff options of the contract for the current date, with each option's sum formatted
     * by its own configurable pattern.
     */
    public void contractTariffOptions() throws Exception {
        final int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
        if (contractId > 0) {
            try (final Connection con = setup.getDBConnection()) {
                final Date now = new Date();
                final ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao(con);
                final List<ContractTariffOption> contractTariffOptionList = contractTariffOptionDao.list(contractId, now);
                final List<Map<String, String>> list = new ArrayList<Map<String, String>>();

                // The DecimalFormat is built once outside the loop and reused for every option
                // sum. It uses the same default pattern as balances, so 12.5 renders as "12.50".
                final DecimalFormat decimalFormat = new DecimalFormat(setup.get("web.api.contract.tariff.option.sum.format.pattern", "###,###,###,###.00"));

                for (ContractTariffOption contractTariffOption : contractTariffOptionList) {
                    final Map<String, String> map = new LinkedHashMap<String, String>();
                    map.put("id", String.valueOf(contractTariffOption.getId()));
                    map.put("timeFrom", TimeUtils.formatDate(contractTariffOption.getTimeFrom()));
                    map.put("timeTo", TimeUtils.formatDate(contractTariffOption.getTimeTo()));
                    map.put("title", contractTariffOption.getOptionTitle());
                    map.put("optionId", String.valueOf(contractTariffOption.getOptionId()));
                    map.put("sum", decimalFormat.format(contractTariffOption.getSum()));
                    list.add(map);
                }
                dataMap.put("contractTariffOptions", list);
            }
        } else {
            setError(3, "Не задан код договора");
        }
    }

    /**
     * Lists the modules attached to the contract as id and title pairs.
     */
    public void contractModules() throws Exception {
        final int contractId = Utils.parseInt(request.getParameter("contractId"), 0);
        if (contractId > 0) {
            try (final Connection con = setup.getDBConnection()) {

                final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (BGModule bgModule : new ContractModuleManager(con).getContractModules(contractId)) {
                    Map<String, String> map = new LinkedHashMap<String, String>();
                    map.put("id", String.valueOf(bgModule.getId()));
                    // String.valueOf turns a null title into the text "null" rather than putting a
                    // null value into the map.
                    map.put("title", String.valueOf(bgModule.getTitle()));
                    list.add(map);
                }
                dataMap.put("contractModules", list);
            }
        } else {
            setError(3, "Не задан код договора");
        }
    }


    /**
     * Returns news items for an existing contract, or error 1 when the contract is not found.
     * Unlike the other lists, its maps hold Objects, so title and body can stay CDATA wrappers.
     */
    public void newsList() throws Exception {

        final int contractId = Utils.parseInt(request.getParameter("contractId"), 0);

        if (contractId > 0) {
            try (final Connection con = setup.getDBConnection()) {
                final Contract contract = ContractDao.getContract(con, contractId);
                if (contract != null) {

                    List<Map<String, Object>> list = new ArrayList<>();
                    // The cast through the raw List is unchecked. A non-News element would only
                    // raise ClassCastException when the loop reads it.
                    for(News newsItem : (List<News>) (List) new NewsManager().getNewsList(setup, null, contractId)) {
                        Map<String, Object> map = new LinkedHashMap<>();
                        map.put("id", String.valueOf(newsItem.getId()));
                        // Dates use the fixed "dd.MM.yyyy" pattern, so a news date of 5 March 2021
                        // renders as "05.03.2021".
                        map.put("date", TimeUtils.format(newsItem.getDate(), "dd.MM.yyyy"));
                        map.put("title", new CDATA(newsItem.getTitle()));
                        map.put("body", new CDATA(newsItem.getBody()));
                        list.add(map);
                    }

                    dataMap.put("newsList", list);

                } else {
                    setError(1, "Договор не найден");
                }
            }
        } else {
            setError(3, "Не задан код договора");
        }
    }

    /**
     * Renders a filled SearchResult into contractPayments and totalSum. It opens its own
     * connection, separate from the caller's, to load payment types.
     */
    protected void paymentList(SearchResult<Payment> searchResult) throws Exception {

        try (final Connection con = setup.getDBConnection()) {

            final PaymentTypeDao paymentTypeDao = new PaymentTypeDao(con);
            final Map<Integer, PaymentType> paymentTypeMap = paymentTypeDao.getTypeMapByIds(null);
            // The type DAO is closed as soon as the map is loaded; the connection itself stays
            // open until the try block ends.
            paymentTypeDao.close();

            final DecimalFormat decimalFormat = new DecimalFormat(setup.get("web.api.contract.payment.sum.format.pattern", "###,###,###,###.00"));

            final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (Payment payment : searchResult.getList()) {
                Map<String, String> map = new LinkedHashMap<String, String>();
                map.put("id", String.valueOf(payment.getId()));
                map.put("typeId", String.valueOf(payment.getTypeId()));
                final PaymentType paymentType = paymentTypeMap.get(payment.getTypeId());
                // A payment whose type id is missing from the loaded map is shown with the title
                // "???".
                map.put("typeTitle", paymentType == null ? "???" : paymentType.getTitle());
                map.put("date", TimeUtils.format(payment.getDate(), "dd.MM.yyyy"));
                map.put("comment", payment.getComment());
                map.put("sum", decimalFormat.format(payment.getSum()));
                list.add(map);
            }

            dataMap.put("contractPayments", list);
            // totalSum is formatted from the result's own sum with the same payment pattern, not
            // added up from the listed rows here.
            dataMap.put("totalSum", decimalFormat.format(searchResult.getSum()));
        }
    }

    /**
     * Returns the live dataMap itself, so changes made by the caller or by later handler calls on
     * this instance show through the same map.
     */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }
}
