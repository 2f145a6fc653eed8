/*
 * Implements the contract balance web service. It reads balances, accounts, charges, payments and
 * reserves through DAOs on the service's connection, and merges them into a month-by-month ledger
 * with running sums. It renders XSL reports that can be downloaded or emailed, and it moves funds
 * from a super-contract to its independent sub-contracts. getDataSource and sendEmail both build
 * their output through getData, which calls the public list methods of this class. The transfer
 * method writes paired payment and charge records, recalculates balances and queues events to be
 * published after commit.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailBalanceSender;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.AbstractBalanceBean;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDistributeData;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.server.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * The web service endpoint class, whose public methods follow the BalanceService interface; most
 * of them run their body inside tryReturn or tryCall, inherited from AbstractService.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService" )
public class BalanceServiceImpl
    extends AbstractService
    implements BalanceService
{
    /**
     * Both DAO fields start null and are filled by the getters below, bound to whatever
     * getConnection returns at that moment.
     */
    private ReserveDao reserveDao;
    private BalanceDao balanceDao;

    private ReserveDao getReserveDao()
    {
        // Optional.orElse evaluates its argument before it is called, so the assignment and a new
        // ReserveDao on getConnection() run on every call, whether or not the field was already
        // set; the field always holds the latest instance.
        return Optional.ofNullable(reserveDao).orElse(reserveDao=new ReserveDao(getConnection()));
    }

    private BalanceDao getBalanceDao()
    {
        // Same eager orElse pattern as the reserve getter: each call builds a new BalanceDao and
        // stores it in the field.
        return Optional.ofNullable(balanceDao).orElse(balanceDao=new BalanceDao(getConnection()));
    }

    /**
     * Builds the ledger for whole months: an opening row (kind 7), then every reserve, charge,
     * payback, payment and account row in date order with a running sum, then a closing row (kind
     * 8). For example, a period of 15 March to 10 May becomes 1 March 00:00 to 31 May 23:59:59,
     * and March, April and May are walked in turn.
     */
    @Override
    public List<BalanceDetailItem> balanceDetailList(final int contractId, final Period period, final boolean available) throws BGException
    {
        return tryReturn(() -> {

            final ArrayList<BalanceDetailItem> resultList = new ArrayList<>();

            // A null period or a non-positive contract id yields an empty list rather than an
            // error.
            if (period == null || contractId <1){
                return resultList;
            }

            Calendar date1 = period.getDateFromCalendar();
            Calendar date2 = period.getDateToCalendar();
            Calendar now = Calendar.getInstance();

            ContractUtils utils = new ContractUtils(getConnection());

            final List<BalanceDetailItem> balanceItemList = new ArrayList<>();

            // A missing bound falls back to the current moment; a clone is used so that the month
            // arithmetic below does not change now.
            if(date1 == null)
                date1 = (Calendar) now.clone();

            if(date2 == null)
                date2 =  (Calendar) now.clone();

            date1.set(Calendar.DAY_OF_MONTH,1);
            date1 = TimeUtils.clear_HOUR_MIN_MIL_SEC(date1);
            // Moves date2 to the last day of its month at 23:59:59, using getActualMaximum, so
            // February 2024 ends on the 29th; Calendar.set with these fields leaves the
            // milliseconds as they were.
            date2.set(date2.get(Calendar.YEAR), date2.get(Calendar.MONTH), date2.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);

            // After widening, date1 is not before date2 only when date2 falls in an earlier month
            // than date1, and such a period yields an empty list.
            if (!date1.before(date2))
                return resultList;

            if(available){

                // Reserves are included only in available mode. The last argument 2 matches the
                // one passed to the other lists in this method, while the report export passes 1.
                List<Reserve> reserveList = getReserveDao().getReserveList(contractId, new Period(date1.getTime(), date2.getTime()), 2);

                for(Reserve res : reserveList){
                    String cTitle = utils.getContractTitle(res.getContractId());

                    // An id missing from the directory gets the placeholder title instead of
                    // failing; every loop below repeats this lookup.
                    String rTitle = Optional.ofNullable((ReserveType)getReserveTypeDirectory().getDirectoryItem(res.getTypeId())).map(type -> type.getTitle()).orElse("<Тип неизвестен>");

                    Calendar from = TimeUtils.convertDateToCalendar(res.getPeriod().getDateFrom());
                    Calendar to = TimeUtils.convertDateToCalendar(res.getDateClose());

                    // A reserve whose start falls in the range adds a kind 5 row.
                    if(from.compareTo(date1) >=0 && from.compareTo(date2) <=0 )
                        balanceItemList.add(new BalanceDetailItem(res, 5, cTitle, rTitle));

                    // A reserve closed inside the range adds a kind 6 row. A reserve both opened
                    // and closed in the range therefore appears twice, and one without a close
                    // date (to is null) only once.
                    if(to != null && to.compareTo(date2) <=0 && to.compareTo(date1) >= 0)
                        balanceItemList.add(new BalanceDetailItem(res, 6, cTitle, rTitle));
                }
            }

            Period period1 = new Period(date1.getTime(), date2.getTime());

            final ChargeDao chargeDao = new ChargeDao(getConnection());

            // The argument -1 is passed the same way to both charge queries; charges and paybacks
            // both become rows built from a Charge.
            for (Charge charge: chargeDao.getChargeList(contractId, -1, period1, 2).getList()){
                String title = Optional.ofNullable((ChargeType)getChargeTypeDirectory().getDirectoryItem(charge.getTypeId())).map(type -> type.getTitle()).orElse("<Тип неизвестен>");
                balanceItemList.add(new BalanceDetailItem(charge, utils.getContractTitle(charge.getContractId()), title));
            }

            for (Charge payback : chargeDao.getPaybackList(contractId, -1, period1, 2).getList()){
                String title = Optional.ofNullable((ChargeType)getChargeTypeDirectory().getDirectoryItem(payback.getTypeId())).map(type -> type.getTitle()).orElse("<Тип неизвестен>");
                balanceItemList.add(new BalanceDetailItem(payback, utils.getContractTitle(payback.getContractId()), title));
            }

            for (Payment payment : new PaymentDao(getConnection()).getPaymentList(contractId, period1, 2).getList()) {
                String title = Optional.ofNullable((PaymentType)getPaymentTypeDirectory().getDirectoryItem(payment.getTypeId())).map(type -> type.getTitle()).orElse("<Тип неизвестен>");
                balanceItemList.add(new BalanceDetailItem(payment, utils.getContractTitle(payment.getContractId()), title));
            }

            // Account rows take their title from the service directory, keyed by service id rather
            // than a type id.
            for (ContractAccount acc : getBalanceDao().getContractAccountList(contractId, period1, 2).getList()) {
                String title = Optional.ofNullable((Service)getServiceDirectory().getDirectoryItem(acc.getServiceId())).map(type -> type.getTitle()).orElse("<Тип неизвестен>");
                balanceItemList.add(new BalanceDetailItem(acc, utils.getContractTitle(acc.getContractId()), title));
            }

            // Uses the natural order of BalanceDetailItem. The merge below takes items in this
            // order and stops a month at the first item whose month and year differ from it.
            Collections.sort(balanceItemList);

            Iterator<BalanceDetailItem> itemIterator = balanceItemList.iterator();

            BalanceDetailItem currentBalanceItem = null;
            if (itemIterator.hasNext()) {
                currentBalanceItem = itemIterator.next();
            }

            BigDecimal currentSum = null;
            Calendar cal = Calendar.getInstance();
            ContractBalance contractBalance = null;

            // Makes sure the opening row is added only once, for the first month that has a
            // matching balance record.
            boolean emptyFlag = true;

            while (date1.before(date2)) {
                // Balance records use 1-based months, hence the +1 on the Calendar month.
                contractBalance = getBalanceDao().getContractBalance(contractId, date1.get(Calendar.YEAR), date1.get(Calendar.MONTH) + 1);
                // A month is processed only when the DAO returns a record for that same month. For
                // a skipped month no opening row is added and none of its items are taken from the
                // iterator.
                if (contractBalance.getMonth() == date1.get(Calendar.MONTH) + 1) {
                    int mm = date1.get(Calendar.MONTH);
                    int yy = date1.get(Calendar.YEAR);

                    // Reserves are taken as of the first moment of the month, because date1 is day
                    // 1 at midnight. Outside available mode they count as zero.
                    BigDecimal reserveSum = available ? getReserveDao().getReserveSumByDate(contractId, date1.getTime()) : BigDecimal.ZERO;

                    BigDecimal sum = available ? contractBalance.getIncomingSaldo().subtract(reserveSum) : contractBalance.getIncomingSaldo();

                    if(emptyFlag){
                        emptyFlag = false;
                        // The opening row holds the incoming saldo of the first processed month,
                        // less reserves in available mode.
                        resultList.add(new BalanceDetailItem(7, date1.getTime(), sum));
                    }

                    while (currentBalanceItem != null) {

                        int month = TimeUtils.convertDateToCalendar( currentBalanceItem.getDate() ).get(Calendar.MONTH);
                        int year = TimeUtils.convertDateToCalendar( currentBalanceItem.getDate() ).get(Calendar.YEAR);

                        if ((month != mm) || (yy != year))
                            break;

                        // The running sum starts from the opening sum only for the very first
                        // item. After that, each item's toSetSumAfterChange result carries on
                        // across later months, whatever their own incoming saldo is.
                        currentSum = currentSum == null?currentBalanceItem.toSetSumAfterChange(sum): currentBalanceItem.toSetSumAfterChange(currentSum);

                        resultList.add(currentBalanceItem);

                        currentBalanceItem = null;
                        if (itemIterator.hasNext())
                            currentBalanceItem = itemIterator.next();
                    }
                }
                // Moves on one month; the loop ends once date1 passes date2.
                date1.add(Calendar.MONTH, 1);
            }

            // The loop leaves date1 one month past the last one walked, so this step back points
            // it at the final month, whose balance record is still held in contractBalance.
            date1.add(Calendar.MONTH, -1);

            BigDecimal sum;

            if(available) {
                cal.set(date1.get(Calendar.YEAR), date1.get(Calendar.MONTH), 1, 23, 59, 59);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                // For the final month, reserves are counted at its last second. If that month is
                // the current one, they are counted at the present moment instead.
                BigDecimal reserveSum = getReserveDao().getReserveSumByDate(contractId, cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? now.getTime() : cal.getTime());
                sum = contractBalance.toBalanceWithoutReserves().subtract(reserveSum);
            }else{
                sum = contractBalance.toBalanceWithoutReserves();
            }

            // The closing row is dated at the widened end of the period, 23:59:59 on the month's
            // last day.
            resultList.add(new BalanceDetailItem(8, date2.getTime(), sum));

            return resultList;
        });
    }

    @Override
    public List<ContractBalance> contractBalanceList(int contractId, Period period)
            throws BGException
    {
        // Calls the DAO directly, not through tryReturn; getData mode 3 also uses it.
        return getBalanceDao().getContractBalanceList(contractId, period);
    }

    @Override
    public SearchResult<ContractAccount> contractAccountList(int contractId, Period period, int members)
            throws BGException
    {
        // getData mode 2 calls this with members set to 1.
        return tryReturn(() -> {
                    return getBalanceDao().getContractAccountList(contractId, period, members);
                }
        );
    }

    @Override
    public SearchResult<ContractAccountDetail> contractAccountDetailList(int contractId, int serviceId, Period period)
            throws BGException
    {
        return tryReturn(() -> {
                    // The DAO fills this result object in place. It starts with only the period
                    // and a null second argument, and is returned once filled.
                    SearchResult<ContractAccountDetail> searchResult = new SearchResult<>(period, null);
                    getBalanceDao().getContractAccountDetailList(searchResult, contractId, serviceId);
                    return searchResult;
                }
        );
    }

    @Override
    public ContractBalance contractBalanceGet(final int contractId, final int year, final int month)
            throws BGException
    {
        return tryReturn(() -> {
                    return getBalanceDao().getContractBalance(contractId, year, month);
                }
        );
    }

    @Override
    public void getDataSource(final String type, final int mode, final int contractId, final Period period, @XmlMimeType("application/octet-stream") final Holder<DataHandler> data) throws BGException {
        // Renders the report unzipped and hands it back through the holder's value field; the
        // contract is loaded with ContractDao here.
        tryCall(() -> {
            final Contract contract = ContractDao.getContract(getConnection(), contractId);
            data.value = new DataHandler(getData(contract, type, mode, period, false));
        });
    }

    @Override
    public String sendEmail(final String email, final String type, final int mode, final int contractId, final Period period) throws BGException
    {
        // Renders the same report as the download, loading the contract through the inherited
        // getContract. The result is the value returned by MailMsg.sendMessage.
        return tryReturn(() -> {
            final Contract contract = getContract(contractId);
            DataSource file = getData( contract, type, mode, period, false );

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Reads the whole rendered file into memory, because addPart takes the attachment as a
            // byte array.
            outputStream.write(file.getInputStream().readAllBytes());

            // The subject, the fixed body text and the attachment name all come from the contract
            // title and the rendered DataSource.
            final MailBalanceSender mailData = new MailBalanceSender()
                    .setContractTitle(contract.getTitle());
            mailData.setRecipients(email)
                    .setSubject("Баланс договора "+contract.getTitle())
                    .setContractId(contractId)
                    .addTextPart("text", "Данное письмо отправлено оператором биллинга. В прикрепленном файле содержится информация о балансе договора.")
                    .addPart("file1", "attachment", file.getContentType(), file.getName(), outputStream.toByteArray());

            return new MailMsg(Setup.getSetup()).sendMessage(mailData);
        });
    }

    /**
     * Builds a DOM tree with a "data" root that carries the contract and the period dates, adds
     * rows for the chosen mode, then runs it through an XSL template. Mode 3 gives monthly
     * balances, 2 gives accounts, 0 gives payments, 1 gives charges, and any other value gives the
     * per-month detail ledger; type "csv" selects CSV, anything else HTML.
     */
    private DataSource getData(final Contract contract, final String type, final int mode, final Period period, final boolean zip) throws Exception {

        String xsl = null;
        String ext = ".html";
        String fileName = null;
        String contentType = null;

        final Document doc = XMLUtils.newDocument();
        final Element root = XMLUtils.createElement(doc, "data");
        root.setAttribute("contractTitle", contract.getTitle());
        root.setAttribute("cid", ""+contract.getId());
        root.setAttribute("comment", contract.getComment());

        // Period dates are formatted as dd.MM.yyyy; the same strings go into the root attributes
        // and into the file names for modes 1 and 2.
        final String dateFrom = TimeUtils.format(period.getDateFrom(), "dd.MM.yyyy");
        final String dateTo = TimeUtils.format(period.getDateTo(), "dd.MM.yyyy");

        root.setAttribute("date1", dateFrom);
        root.setAttribute("date2", dateTo);

        // Modes 0, 1 and 2 share the account print templates. Mode 3 and the default branch set
        // their own template inside the switch.
        if(mode == 2 || mode == 0 || mode == 1) {

            // The comparison with "csv" is exact and is called on type, so type must not be null.
            if (type.equals("csv")) {
                xsl = "contract_balance_account_print_csv.xsl";
                ext = ".csv";
                contentType = "application/csv";
            } else {
                xsl = "contract_balance_account_print.xsl";
                contentType = "text/html";
            }
        }

        switch (mode) {
            case 3:  {

                if (type.equals("csv")) {
                    xsl = "contract_balance_print_csv.xsl";
                    ext = ".csv";
                    contentType = "application/csv";
                } else {
                    xsl = "contract_balance_print.xsl";
                    ext = ".html";
                    contentType = "text/html";
                }

                fileName = "balance";

                // Each balance record becomes one row for its month. monthNames is indexed by
                // getMonth()-1 because balance months are 1-based.
                List<ContractBalance> list = contractBalanceList(contract.getId(), period);
                for (ContractBalance contractBalance : list) {

                    final Element row = XMLUtils.createElement(root, "row");
                    row.setAttribute("month",  TimeUtils.monthNames[contractBalance.getMonth()-1] + " " +  contractBalance.getYear());
                    row.setAttribute("input_balance",Utils.formatBigDecimalSumm(contractBalance.getIncomingSaldo()));
                    row.setAttribute("charge", Utils.formatBigDecimalSumm(contractBalance.getCharges()));
                    row.setAttribute("account", Utils.formatBigDecimalSumm(contractBalance.getAccounts()));
                    row.setAttribute("payment", Utils.formatBigDecimalSumm(contractBalance.getPayments()));

                    // Outgoing balance equals incoming plus payments minus accounts minus charges;
                    // for example 100 + 50 − 30 − 20 = 100.
                    BigDecimal outBalance = contractBalance.getIncomingSaldo().add(contractBalance.getPayments());
                    outBalance =  outBalance.subtract(contractBalance.getAccounts()).subtract(contractBalance.getCharges());
                    row.setAttribute("output_balance",Utils.formatBigDecimalSumm(outBalance));
                }
                break;
                // выгрузка наработки
            } case 2: {
                fileName = "account( " + dateFrom + " - " + dateTo + " )";

                // The last argument 1 matches the one the payment and charge lists below receive.
                SearchResult<ContractAccount> accountList = contractAccountList(contract.getId(), period, 1);

                for (ContractAccount account : accountList.getList()) {

                    final Element row = XMLUtils.createElement(root, "row");
                    Calendar calendar = TimeUtils.convertDateToCalendar(account.getDate());

                    // Rows show only the month name and year of each account date, not the day.
                    row.setAttribute("date",  TimeUtils.monthNames[calendar.get(Calendar.MONTH)] + " " +  calendar.get(Calendar.YEAR));

                    Service ser = (Service) getServiceDirectory().getDirectoryItem(account.getServiceId());
                    row.setAttribute("serviceTitle", ser != null ? ser.getTitle() : "<Тип неизвестен>");
                    row.setAttribute("sum", Utils.formatBigDecimalSumm(account.getSum()));
                }
                // A trailing row carries only the total from the search result, prefixed with
                // "Итого: ".
                final Element row = XMLUtils.createElement(root, "row");

                row.setAttribute("sum", "Итого: " + Utils.formatBigDecimalSumm(accountList.getSum()));
                root.setAttribute("reportTitle", "Отчет по наработке");
                root.setAttribute("serviceName", "Услуга");
                break;
                // выгрузка платежей или расходов
            }  case 0:
            case 1: {

                // Only the charges file name includes the period; the payments file is simply
                // "payments".
                fileName = (mode == 0) ? "payments" : ("charges( " + dateFrom + " - " + dateTo + " )");

                List<? extends AbstractBalanceBean> list;
                BigDecimal totalSum = BigDecimal.ZERO;
                Directory<?> directory = null;

                if (mode == 0) {
                    PaymentDao paymentDao = new PaymentDao(getConnection());

                    final SearchResult<Payment> paymentList = paymentDao.getPaymentList(contract.getId(), period, 1);

                    // Each list is copied into a list of AbstractBalanceBean so that both kinds
                    // can go through one loop.
                    list = new ArrayList<>(paymentList.getList());
                    directory = getPaymentTypeDirectory();
                    totalSum = paymentList.getSum();
                } else {
                    ChargeDao chargeDao = new ChargeDao(getConnection());

                    final SearchResult<Charge> chargeList = chargeDao.getChargeList(contract.getId(), -1, period, 1);

                    list = new ArrayList<>(chargeList.getList());
                    directory = getChargeTypeDirectory();
                    totalSum = chargeList.getSum();
                }

                for (AbstractBalanceBean bb : list) {

                    final Element row = XMLUtils.createElement(root, "row");
                    Calendar calendar = TimeUtils.convertDateToCalendar(bb.getDate());

                    row.setAttribute("date", TimeUtils.monthNames[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR));

                    // The directory was picked by the same mode test, so each cast matches the
                    // type held in that directory.
                    if (mode == 0) {

                        final PaymentType pt = (PaymentType) directory.getDirectoryItem(bb.getTypeId());
                        row.setAttribute("serviceTitle", pt != null ? pt.getTitle() : "<Тип неизвестен>");
                    } else {

                        final ChargeType ct = (ChargeType) directory.getDirectoryItem(bb.getTypeId());
                        row.setAttribute("serviceTitle", ct != null ? ct.getTitle() : "<Тип неизвестен>");
                    }
                    row.setAttribute("sum", Utils.formatBigDecimalSumm(bb.getSum()));
                }

                final Element row = XMLUtils.createElement(root, "row");

                row.setAttribute("sum", "Итого: " + Utils.formatBigDecimalSumm(totalSum));
                root.setAttribute("reportTitle",(mode == 0) ? "Отчет по платежам" : "Отчет по расходам");
                root.setAttribute("serviceName",(mode == 0) ? "Тип платежа" : "Тип расхода");
                break;
            }
            // Any mode other than 0 to 3, including negative values, lands here.
            default: {

                if (type.equals("csv")) {
                    xsl = "contract_balance_detail_print_csv.xsl";
                    ext = ".csv";
                    contentType = "application/csv";
                } else {
                    xsl = "contract_balance_detail_print.xsl";
                    ext = ".html";
                    contentType = "text/html";
                }

                fileName = "balance";

                Calendar d1 = period.getDateFromCalendar();
                Calendar d2 = period.getDateToCalendar();

                // The loop includes the end date. d1 is moved to the first of its month and
                // stepped one month at a time. For example, 15 January to 10 March gives January,
                // February and March; the next value, 1 April, ends the loop.
                while (d1.before(d2) || d1.equals(d2)) {

                    final Element month = XMLUtils.createElement(root, "month");
                    month.setAttribute("title",  TimeUtils.monthNames[d1.get(Calendar.MONTH)]+ "  " +d1.get(Calendar.YEAR));

                    // Built from d1 before d1 is changed below, so it is day 1 of the month being
                    // printed.
                    Calendar date1 = new GregorianCalendar(d1.get(Calendar.YEAR), d1.get(Calendar.MONTH), 1);
                    d1.set(Calendar.DAY_OF_MONTH, 1);
                    // date2 becomes the first of the next month minus one day, its month's last
                    // day; for February 2024 that is 1 March minus one day, the 29th.
                    Calendar date2 = (Calendar) d1.clone();
                    date2.add(Calendar.MONTH, 1);
                    date2.set(Calendar.DAY_OF_MONTH, 1);
                    date2.add(Calendar.DAY_OF_YEAR, -1);
                    d1.add(Calendar.MONTH, 1);

                    final Period tmpPeriod = new Period();
                    tmpPeriod.setDateFrom(date1.getTime());
                    tmpPeriod.setDateTo(date2.getTime());

                    // Each month is queried on its own with available set to false. Every month
                    // block therefore gets its own opening and closing rows and no reserve rows.
                    List<BalanceDetailItem> list = balanceDetailList(contract.getId(), tmpPeriod, false);
                    for (BalanceDetailItem balanceDetailItem : list) {

                        final Element row = XMLUtils.createElement(month, "row");
                        row.setAttribute("contractTitle",  balanceDetailItem.getContractTitle());
                        row.setAttribute("date", TimeUtils.format(balanceDetailItem.getDate(), "dd.MM.yyyy"));
                        row.setAttribute("type", balanceDetailItem.getTypeTitle());
                        row.setAttribute("comment", balanceDetailItem.getComment());
                        row.setAttribute("summa", Utils.formatBigDecimalSumm(balanceDetailItem.getSum()));
                        row.setAttribute("summAfterCharge", Utils.formatBigDecimalSumm(balanceDetailItem.getSumAfterChange()));
                    }
                }
            }
        }

        // zip is passed through to the transformer; both callers pass false.
        final DataSource file = XSLManager.getInstance().transform(xsl, new DOMSource(doc), null, contentType,fileName + ext, zip);
        return file;
    }

    /**
     * Moves money from a super-contract to its independent sub-contracts. Each entry becomes a
     * payment on the sub-contract and a charge of the same amount and date on the super-contract.
     * The returned list holds one sub-contract id per entry that was written, not the ids of the
     * payments.
     */
    @Override
    public List<Integer> contractBalanceTransfer(final int contractId, final Date date, final List<BalanceDistributeData> balanceDistributeDataList, final boolean customer) throws BGException
    {
        return tryReturn(() -> {

            final Setup setup = getSetup();
            final Connection con = getConnection();

            // Contract id and date are required; their absence throws an illegal-argument error
            // before anything is read.
            if(contractId <= 0 || date == null){
                throw new BGIllegalArgumentException();
            }

            if (balanceDistributeDataList == null || balanceDistributeDataList.size() == 0)
                throw new BGIllegalArgumentException();

            // Rounds each non-null amount to two places with HALF_EVEN, changing the caller's
            // objects in place; for example 10.005 becomes 10.00 and 10.015 becomes 10.02.
            balanceDistributeDataList.stream().filter(distributeData -> distributeData.getAmout() != null)
                    .forEach( distributeData -> {
                        distributeData.setAmout(distributeData.getAmout().setScale(2, RoundingMode.HALF_EVEN));
                    });

            // Entries with null or negative amounts are silently dropped, while zero amounts are
            // kept. If none remain, the call fails.
            List<BalanceDistributeData> balanceDistributeDataListFilter = balanceDistributeDataList.stream().filter(distributeData -> distributeData.getAmout() != null && distributeData.getAmout().compareTo(BigDecimal.ZERO) >= 0).toList();
            if (balanceDistributeDataListFilter.size() == 0) {
                throw new BGIllegalArgumentException();
            }
            // Unless allow.future.payment is set to non-zero, a date that TimeUtils.dateBefore
            // places after now is rejected.
            if ((setup.getInt("allow.future.payment", 0) == 0) && (TimeUtils.dateBefore(new Date(), date))) {
                throw new BGMessageException("Запрещены приходы с датой позднее текущей", "contractBalanceTransfer.pastPaymentsForbidden");
            }
            int paymentTransferType = setup.getInt(KernelSetupKeys.TRANSFER_PAYMENT_TYPE);
            int chargeTransferType = setup.getInt(KernelSetupKeys.TRANSFER_CHARGE_TYPE);

            // A zero value in either setting counts as not configured, and the transfer is
            // refused.
            if (paymentTransferType == 0 || chargeTransferType == 0) {
                throw new BGMessageException("В настройках не задан тип расхода и прихода для переноса (transfer.payment.type и transfer.charge.type)!", "contractBalanceTransfer.notConfigured");
            }

            Contract contract = null;
            // Both resources are closed when the block ends, whether it returns or throws.
            try(ContractDao contractDao = new ContractDao(con, userId);
                   BalanceUtils balanceUtils = new BalanceUtils(con)) {

                contract = contractDao.get(contractId);

                if (contract == null) {
                    throw new BGMessageException("Договор не найден", "contractBalanceTransfer.contractNotFound");
                } else {
                    ChargeDao cm = new ChargeDao(con);
                    PaymentDao pm = new PaymentDao(con);

                    // The transfer date must lie within the super-contract's active range;
                    // otherwise execution falls through to the error at the end.
                    if (TimeUtils.dateInRange(TimeUtils.convertDateToCalendar(date), TimeUtils.convertDateToCalendar(contract.getDateFrom()), TimeUtils.convertDateToCalendar(contract.getDateTo()))) {

                        BigDecimal sum = BigDecimal.ZERO;
                        Map<Integer, Contract> subContractMap = new HashMap<>();

                        // Every entry is checked before anything is written. An unknown, foreign,
                        // dependent or inactive sub-contract aborts the call before any payment or
                        // charge is written.
                        for (BalanceDistributeData data : balanceDistributeDataListFilter) {

                            Contract subContract = contractDao.get(data.getContractId());

                            if (subContract == null) {
                                throw new BGMessageException("Не найден договор с кодом " + data.getContractId(), "contractBalanceTransfer.subContractNotFound");
                            }

                            // The sub-contract must point to this contract as its super-contract
                            // and be an independent sub; these checked contracts are kept in a map
                            // for the write loop.
                            if (subContract.getSuperContractId() == contract.getId() && subContract.isIndependSub()) {
                                subContractMap.put(data.getContractId(), subContract);
                            } else {
                                throw new BGMessageException("Некорректный ID договора ", "contractBalanceTransfer.wrongSubContractId");
                            }

                            if (TimeUtils.dateInRange(TimeUtils.convertDateToCalendar(date), TimeUtils.convertDateToCalendar(subContract.getDateFrom()), TimeUtils.convertDateToCalendar(subContract.getDateTo()))) {
                                sum = sum.add(data.getAmout());
                            } else {
                                throw new BGMessageException("Договор " + subContract.getTitle() + " неактивен в момент платежа!", "contractBalanceTransfer.subContractPeriodNotActive");
                            }

                        }

                        // Only customer transfers check funds. The balance is read as the saldo at
                        // now in balance mode 0 and as the balance for today otherwise. A total
                        // equal to the balance is allowed; for example 100 available allows 100
                        // but rejects 100.01.
                        if (customer){
                            BigDecimal balance;
                            if(contract.getBalanceMode() == 0) {
                                balance = balanceUtils.getSaldo(new Date(),contract.getId());
                            }else{
                                balance = balanceUtils.getBalance(LocalDate.now(), contract.getId());
                            }
                            if (balance.compareTo(sum) < 0) {
                                throw new BGMessageException("Введенные суммы превышают свободные средства супердоговора!", "contractBalanceTransfer.amountSumBalanceError");
                            }
                        }

                        List<Integer> ids = new ArrayList<>();

                        // Entries are written in list order. For each one the payment and the
                        // sub-contract balance update come first, then the charge and the
                        // super-contract balance update.
                        for (BalanceDistributeData data : balanceDistributeDataListFilter) {
                            Payment payment = new Payment().setTypeId(paymentTransferType).setContractId(
                                    data.getContractId()).setDate(date).setSum(data.getAmout())
                                    .setComment("Перенос средств с супердоговора").setUserId(userId);

                            pm.update(payment);
                            // Adds the sub-contract id for this entry; the same id appears more
                            // than once if the list repeats a contract.
                            ids.add(payment.getContractId());
                            Contract subContract = subContractMap.get(data.getContractId());
                            balanceUtils.updateBalance(payment.getDate(), subContract);
                            // Events are handed to publishAfterCommit rather than sent at once.
                            // Payments use code 3 and charges code 4 in the balance-changed event.
                            context.publishAfterCommit(new PaymentEvent(0, payment));
                            context.publishAfterCommit( new ContractBalanceChangedEvent(data.getContractId(), 3, payment.getSum()));

                            Charge charge = new Charge().setTypeId(chargeTransferType).setContractId(contractId)
                                    .setDate(date).setSum(data.getAmout())
                                    .setComment("Средства перенесены на субдоговор " + subContract.getTitle()).setUserId(userId);

                            cm.update(charge);
                            // The super-contract balance is recalculated by id after every charge,
                            // once per entry.
                            balanceUtils.updateBalance(date, contractId);
                            context.publishAfterCommit(new ChargeEvent(0, charge));
                            context.publishAfterCommit( new ContractBalanceChangedEvent(contractId, 4, charge.getSum()));
                        }
                        return ids;
                    }
                    // Reached only when the transfer date lies outside the super-contract's active
                    // range.
                    throw new BGMessageException("Договор " + contract.getTitle() + " неактивен в момент платежа!", "contractBalanceTransfer.contractPeriodNotActive");
                }

            }
        });
    }

}
