/*
 * Exposes customer operations as a SOAP web service: listing and editing employees, accounts,
 * contacts, bank details and free-form fields, creating, linking, unlinking, deleting and
 * searching customers. Each method wraps its work in tryReturn or tryCall and builds a fresh
 * CustomerDao on getConnection(). Writes that change a customer publish a created, changed or
 * deleted event through the shared EventProcessor. Changes to a customer or its link also refresh
 * the comment of the affected contracts through ContractDao. Several methods resolve the customer
 * from a contract by the link that is valid at the current moment.
 */
package ru.seltevo.bgbilling.kernel.customer.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.CustomerDao;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer.CustomerFizDocument;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer.CustomerType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerChangedEvent;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerCreatedEvent;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerDeletedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService")
public class CustomerServiceImpl extends AbstractService implements CustomerService {
    @Override
    public List<CustomerEmployee> customerEmployeeList(int customerId) throws BGException {
        // The customer id is passed straight to the DAO; nothing is checked here, so an unknown id
        // yields whatever the DAO returns.
        return tryReturn(() -> new CustomerDao( getConnection() ).customerEmployeeList(customerId));
    }

    @Override
    public String customerEmployeeUpdate(int customerId, CustomerEmployee customerEmployee) throws BGException {
        // The inherited userId is handed to the DAO alongside the employee.
        return tryReturn(() -> new CustomerDao(getConnection()).customerEmployeeUpdate(customerId, customerEmployee, userId));
    }

    @Override
    public String customerEmployeeDelete(int customerId, String customerEmployeeUUID) throws BGException {
        return tryReturn(() -> new CustomerDao(getConnection()).customerEmployeeDelete(customerId, customerEmployeeUUID, userId));
    }

    @Override
    public Customer customerByAccount(long account) throws BGException {
        return tryReturn(() -> new CustomerDao( getConnection() ).customerByCustomerAccount(account));
    }

    @Override
    public SearchResult<Customer> searchCustomerList(CustomerType customerType, List<KeyValue> filters, Page page, String[] sort) throws BGException {
        // The SearchResult is created from the requested page and sort order, filled in place by
        // the DAO, and then returned as is.
        return tryReturn(() -> {
            SearchResult<Customer> searchResult = new SearchResult<>(page, sort);
            new CustomerDao( getConnection() ).searchCustomer(searchResult, customerType, filters);
            return searchResult;
        });
    }

    @Override
    public List<CustomerAccount> customerAccounts(int customerId) throws BGException {
        return tryReturn(() -> new CustomerDao( getConnection() ).customerAccounts(customerId));
    }

    @Override
    public CustomerAccount customerAccountAdd(int customerId, long account) throws BGException {
        return tryReturn(() -> new CustomerDao( getConnection() ).customerAccountAdd(customerId, account, userId));
    }

    @Override
    public void customerAccountSet(int customerId, int contractId, long account) throws BGException {
        // Unlike customerAccountAdd, this call passes no userId and returns nothing.
        tryCall(() -> new CustomerDao( getConnection() ).customerAccountSet(customerId, contractId, account));
    }

    @Override
    public void customerAccountDelete(int customerId, long account) throws BGException {
        tryCall(() -> new CustomerDao( getConnection() ).customerAccountDelete(customerId, account));
    }

    @Override
    public String customerParameterGet(int contractId) throws BGException {
        return tryReturn(() -> {
            JSONObject customer = new JSONObject();

            // When the contract is not found, no keys are added and the method returns "{}".
            Contract contract = getContract(contractId);
            if(contract != null) {
                // Person type 0 maps to "f"; any other value maps to "u".
                customer.put("personType", contract.getPersonType() == 0 ? "f" : "u")
                        .put("domainId", contract.getDomainId());

                CustomerDao customerDao = new CustomerDao(getConnection());
                // Only the link valid right now counts. A contract with no current link still
                // yields personType and domainId, but no customer keys.
                Optional<CustomerLink> customerLink = customerDao.getCustomerLink(contractId, LocalDateTime.now());
                if(customerLink.isPresent()) {
                    int customerId = customerLink.get().getCustomerId();
                    customer.put("customerId", customerId)
                            .put("customerAccount", customerLink.get().getCustomerAccount())
                            .put("customer", customerDao.getCustomerDataJson(customerId).optJSONObject("customer"));
                }
            }

            return customer.toString();
        });
    }

    @Override
    public String customerParameterUpdate(int customerId, String fieldKey, String fieldValue) throws BGException {
        return tryReturn(() -> {
            Connection con = getConnection();
            CustomerDao customerDao = new CustomerDao(con);
            // The value returned by the DAO is what the caller gets back, after the event and the
            // comment refresh below have run.
            String value = customerDao.updateCustomerFieldValue(customerId, fieldKey, fieldValue, userId);

            // The event carries the raw fieldValue as passed in, not the value returned by the
            // DAO.
            EventProcessor.getInstance().publish(new CustomerChangedEvent(customerId, userId, fieldKey, fieldValue));

            // Only contracts linked to the customer at the current moment get their comment
            // refreshed.
            List<CustomerContract> contracts = customerDao.getCustomerContracts(customerId, LocalDateTime.now());
            if(!contracts.isEmpty()) {
                // The ContractDao shares the same connection as the CustomerDao and is closed by
                // try-with-resources once the loop ends.
                try(ContractDao contractDao = new ContractDao(con, 0)) {
                    contracts.forEach(contract -> {
                        try {
                            // A failure on one contract is logged and skipped, so the other
                            // contracts are still processed and the update result is still
                            // returned.
                            contractDao.updateContractComment(contract.getContractId());
                        } catch (Exception ex) {
                            logError(ex);
                        }
                    });
                }
            }

            return value;
        });
    }

    @Override
    public String customerContactUpdate(int customerId, CustomerContactType contactType, final String text) throws BGException {
        return tryReturn(() -> {
            String result = new CustomerDao(getConnection()).updateCustomerContact(customerId, contactType, text, userId);
            // The event key is the contact type's key, so listeners see which contact changed.
            EventProcessor.getInstance().publish(new CustomerChangedEvent(customerId, userId, contactType.key, text));
            return result;
        });
    }

    @Override
    public String customerBankUpdate(int customerId, String text) throws BGException {
        return tryReturn(() -> {
            String result =new CustomerDao(getConnection()).updateCustomerBank(customerId, text, userId);
            // The bank change is reported under the fixed key "/customer/bank".
            EventProcessor.getInstance().publish(new CustomerChangedEvent(customerId, userId, "/customer/bank", text));
            return result;
        });
    }

    @Override
    public int customerNewSet(int contractId) throws BGException {
        return tryReturn(() -> {
            CustomerDao customerDao = new CustomerDao(getConnection());
            // When the contract already has a current link, its customer id is returned and no
            // customer is created.
            Optional<CustomerLink> customerLink = customerDao.getCustomerLink(contractId, LocalDateTime.now());
            if(customerLink.isPresent()) {
                return customerLink.get().getCustomerId();
            } else {
                Contract contract = getContract(contractId);
                if(contract != null) {
                    // The new customer's type comes from the contract: person type 0 gives
                    // FIZ_CUSTOMER, and any other value gives JUR_CUSTOMER.
                    int customerId = customerDao.getNewCustomerId(contract.getPersonType() == 0 ?
                            CustomerType.FIZ_CUSTOMER :
                            CustomerType.JUR_CUSTOMER);

                    // The created event is published before the link to the contract is stored.
                    EventProcessor.getInstance().publish(new CustomerCreatedEvent(customerId, userId));
                    CustomerLink newCustomerLink = new CustomerLink()
                            .setContractId(contractId)
                            .setCustomerId(customerId)
                            .setPeriod(new PeriodWithTime(LocalDateTime.now(), null));
                    customerDao.addCustomerLink(newCustomerLink);

                    return customerId;
                }
            }
            // 0 is returned only when there is no current link and the contract cannot be found.
            return 0;
        });
    }

    @Override
    public void customerDelete(int customerId) throws BGException {
        tryCall(() -> {
            CustomerDao customerDao = new CustomerDao(getConnection());

            Customer customer = customerDao.getCustomer(customerId);
            // Deletion is refused with a user-facing message while the customer still has
            // contracts counted against it; in that case no event is published.
            if(customer.getContractCount() > 0) {
                throw new BGMessageException("К клиенту привязанны договора");
            } else {
                customerDao.deleteCustomer(customerId);
                EventProcessor.getInstance().publish(new CustomerDeletedEvent(customerId, userId));
            }
        });
    }

    @Override
    public String customerSearch(CustomerType customerType, final String text) throws BGException {
        return tryReturn(() -> {
            // Null or blank text short-circuits to an empty JSON array string.
            if(text != null && !text.isBlank()) {
                JSONArray array = new JSONArray();

                CustomerDao customerDao = new CustomerDao(getConnection());

                String txt = text.trim();
                // For legal entities, only a ten-digit string is treated as an INN. Any text that
                // matches none of the patterns below leaves the array empty and returns "[]".
                if(customerType == CustomerType.JUR_CUSTOMER && txt.matches("^([0-9]{10}|[0-9]{10})$")) {
                    array = customerDao.searchByKey(CustomerType.JUR_CUSTOMER, Customer.Keys.INN.key(), txt);
                } else if(customerType == CustomerType.FIZ_CUSTOMER && txt.matches("^[0-9]{12}$")) {
                    // For individuals, twelve digits are searched as an INN and six digits as a
                    // passport number.
                    array = customerDao.searchByKey(CustomerType.FIZ_CUSTOMER, Customer.Keys.INN.key(), txt);
                } else if(customerType == CustomerType.FIZ_CUSTOMER && txt.matches("^[0-9]{6}$")) {
                    array = customerDao.searchByKey(CustomerType.FIZ_CUSTOMER, CustomerFizDocument.PASSPORT_RF_NUMBER.key(), txt);
                } else if(customerType == CustomerType.FIZ_CUSTOMER && txt.matches("^[0-9]{4}\\s*[0-9]{6}$")) {
                    String serial = txt.substring(0, 4);
                    String number = txt.substring(txt.length() - 6);
                    // The DAO is queried by number alone; the series is then applied as a filter
                    // over the matches.
                    array = customerDao.searchByKey(CustomerType.FIZ_CUSTOMER, CustomerFizDocument.PASSPORT_RF_NUMBER.key(), number);
                    if(array.length() > 0 ) {
                        JSONArray array2 = new JSONArray();
                        array.forEach(item -> {
                            JSONObject json = (JSONObject) item;
                            String passport = json.optString("passport", "");
                            // A match is kept only when its "passport" string is longer than six
                            // characters and begins with the four-digit series; records without
                            // that field default to "" and are dropped.
                            if(passport.length() > 6 && passport.startsWith(serial)) {
                                array2.put(json);
                            }
                        });
                        array = array2;
                    }
                }

                return array.toString();
            } else {
                return "[]";
            }
        });
    }

    @Override
    public void customerLinkSet(int contractId, int сustomerId) throws BGException {
        tryCall(() -> {
            // The link is set as of the current time, and the contract comment is then refreshed
            // through a separately closed ContractDao.
            new CustomerDao(getConnection()).setCustomerLink(contractId, сustomerId, LocalDateTime.now());
            try(ContractDao contractDao = new ContractDao(getConnection(), 0)) {
                contractDao.updateContractComment(contractId);
            }
        });
    }

    @Override
    public List<CustomerContract> customerContracts(int customerId, LocalDateTime onTime) throws BGException {
        return tryReturn(() -> new CustomerDao( getConnection() ).getCustomerContracts(customerId, onTime));
    }

    @Override
    public boolean customerUnlinkContract(int contractId, LocalDateTime unlinkTime) throws BGException {
        return tryReturn(() -> {
            // The contract comment is refreshed only when the DAO reports that an unlink took
            // place; the same flag is returned to the caller.
            boolean result = new CustomerDao(getConnection()).setCustomerUnlinkContract(contractId, unlinkTime);
            if(result) {
                try (ContractDao contractDao = new ContractDao(getConnection(), 0)) {
                    contractDao.updateContractComment(contractId);
                }
            }
            return result;
        });
    }

    @Override
    public String customerParameterHistory(int customerId, String fieldKey, int lastRecordCount) throws BGException {
        // The field key and record limit are passed to the DAO unchanged, and its string result is
        // returned as is.
        return tryReturn(() -> new CustomerDao(getConnection()).getCustomerParameterHistory(customerId, fieldKey, lastRecordCount));
    }

    @Override
    public List<String> customerEmails(final int customerId, final int contractId) throws BGException {
        return tryReturn(() -> {
            List<String> list = new ArrayList<>();

            CustomerDao customerDao = new CustomerDao(getConnection());

            int localCustomerid = customerId;
            // Any customerId below 1 means "resolve by contract". If the contract has no current
            // link, the empty list is returned.
            if (localCustomerid < 1) {
                Optional<CustomerLink> optional = customerDao.getCustomerLink(contractId, LocalDateTime.now());
                if (!optional.isPresent())
                    return list;
                localCustomerid = optional.get().getCustomerId();
            }

            JSONObject jsonObject = customerDao.getCustomerDataJson(localCustomerid);
            // The contact block is reached by JSON pointer; the cast assumes that whatever sits at
            // that path is an object.
            JSONObject contact = (JSONObject)jsonObject.query("/customer/contact");

            if(contact != null && contact.has("email")) {
                // Each email entry contributes its "value" field, and an entry without one adds
                // "".
                contact.optJSONArray("email").forEach(item -> {
                    list.add(((JSONObject)item).optString("value"));
                });
            }
            return list;
        });
    }

    @Override
    public List<CustomerPropertyParam> customerPropertyParams(int customerId) throws BGException {
        return tryReturn(() -> {
            // The property list is driven by configuration, not by the stored data: only keys
            // named in "customer.properties.keys" appear, and stored properties not listed there
            // are ignored.
            Setup setup = Setup.getSetup();
            JSONObject jsonObject = new CustomerDao( getConnection() ).getCustomerDataJson(customerId);
            // optQuery yields null when the path is absent; the fallback to an empty object means
            // every configured key still produces a param with an empty value.
            JSONObject properties = (JSONObject) jsonObject.optQuery("/customer/properties");
            if(properties == null) {
                properties = new JSONObject();
            }
            List<CustomerPropertyParam> params = new ArrayList<>();

            for (String key : Utils.toList(setup.get("customer.properties.keys"))) {
                // For a key such as "vip", the type is read from "customer.properties.vip.type"
                // (default "string") and the title from "customer.properties.vip.title" (default
                // the key itself).
                CustomerPropertyParam param = new CustomerPropertyParam()
                    .setKey(key)
                    .setType(setup.get("customer.properties." + key + ".type", "string"))
                    .setTitle(setup.get("customer.properties." + key + ".title", key))
                    .setValue(properties.optString(key, ""));

                params.add(param);
            }
            return params;
        });
    }
}
