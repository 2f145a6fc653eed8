/*
 * Stores customer records, each holding one JSON document in its data column, and keeps beside
 * them a per-field change log, time-bounded links between customers and contracts, and account
 * numbers. The methods that change the JSON read the current text, edit it in memory and write it
 * back with an UPDATE that also matches the old text, reading again whenever another writer got in
 * first. After writing they record the new field value through updateLog, whose current rows
 * (old=0) are what searchCustomer, searchByKey and getCustomerParameter query. All statements run
 * on the one connection given to the constructor, and no commit or rollback is issued here.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer.CustomerType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactItem;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * Inherits from BGLogger to get getLogger(), which the update loops use for their debug traces of
 * old data, new data and the matched row count.
 */
public class CustomerDao
		extends BGLogger {
	public static final String TABLE_CUSTOMER = "customer";
	public static final String TABLE_CUSTOMER_LOG = "customer_log";
	/**
	 * Each row ties a contract to a customer for the period date_from to date_to, with date_to
	 * NULL meaning open, and may carry an account number.
	 */
	public static final String TABLE_CUSTOMER_LINK = "customer_link";
	/**
	 * A row here whose customer_id is 0 holds a released number that customerAccountAdd hands out
	 * again by update instead of insert.
	 */
	public static final String TABLE_CUSTOMER_ACCOUNT = "customer_account";

	/**
	 * Owned by the caller; every statement is closed by try-with-resources, but the connection
	 * itself is never closed here.
	 */
	private Connection con;

	public CustomerDao(Connection con) {

		this.con = con;
	}

	/**
	 * Fills the caller's result list with one page of customers of the given type, sets the page's
	 * total row count, then sets each listed customer's count of links that are still open or end
	 * in the future.
	 */
	public void searchCustomer(SearchResult<Customer> searchResult, CustomerType customerType, List<KeyValue> filters)
			throws SQLException {

		Page page = searchResult.getPage();
		List<Customer> customerList = searchResult.getList();
		boolean needFilter = filters != null && !filters.isEmpty();
		// SQL_CALC_FOUND_ROWS makes MySQL keep the row count without the LIMIT, which
		// ServerUtils.foundRows reads after the query.
		String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + TABLE_CUSTOMER + " WHERE type=?"
				+ (needFilter ? getSQLFilter(filters) : "") + Page.toSqlLimit(page);

		try (PreparedStatement ps = con.prepareStatement(query);) {
			// Binding order must follow the placeholder order: the type first, then a key and a
			// pattern for each filter, in the same order getSQLFilter repeats its subquery.
			int parameterIndex = 1;
			ps.setString(parameterIndex++, customerType.getType());
			if (needFilter) {
				for (final KeyValue filter : filters) {
					ps.setString(parameterIndex++, filter.getKey());
					// The value is wrapped in % for a substring match; any % or _ inside the value
					// also act as LIKE wildcards.
					ps.setString(parameterIndex++, "%" + filter.getValue() + "%");
				}
			}

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					customerList
							.add(new Customer().setId(rs.getInt("id")).setCustomerType(CustomerType.defineType(rs.getString("type")))
									.setData(rs.getString("data")));
				}
			}
			// Runs right after the paged query on the same connection, since the found-rows count
			// belongs to the last such query.
			Page.setRecordCount(page, ServerUtils.foundRows(con));
		}

		// Skipping the count query for an empty page also avoids building an empty IN () list.
		if (!customerList.isEmpty()) {
			List<Integer> customerIds = Utils.toIdList(customerList);
			// The ids are joined into the SQL text rather than bound. A customer without a
			// matching link returns no row, so its Customer keeps the count it was built with.
			query = "SELECT customer_id, COUNT(contract_id) AS contract_count FROM " + TABLE_CUSTOMER_LINK
					+ " WHERE (`date_to` IS NULL OR `date_to` >= now()) AND customer_id IN (" + Utils.toString(customerIds)
					+ ") GROUP BY customer_id";
			try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery();

			) {
				while (rs.next()) {
					int customerid = rs.getInt("customer_id");
					int contractCount = rs.getInt("contract_count");
					// Each returned row is matched by a scan of the page list, which stays small
					// because it is one page.
					customerList.stream().filter(customer -> customer.getId() == customerid).findFirst()
							.ifPresent(customer -> customer.setContractCount(contractCount));
				}
			}
		}

	}

	/**
	 * Each filter adds its own AND subquery with two placeholders, so a customer must match every
	 * filter through its current log rows. With two filters, two subqueries and four bound values
	 * follow the type parameter.
	 */
	private String getSQLFilter(List<KeyValue> filters) {

		return filters == null || filters.isEmpty() ? ""
				: (" AND id IN ( SELECT customer_id FROM " + CustomerDao.TABLE_CUSTOMER_LOG
						+ " WHERE old=0 AND field_key=? AND field_value LIKE ? )").repeat(filters.size());
	}

	/**
	 * Finds the customer linked to the contract right now and reads the email entries under
	 * customer.contact.email in that customer's JSON. The list is empty when no link is active or
	 * no such array exists; array entries that are not objects are skipped.
	 */
	public List<CustomerContactItem> getCustomerEmailsByContractId(int contractId)
			throws SQLException {

		List<CustomerContactItem> contactItems = new ArrayList<>();
		Optional<CustomerLink> customerLink = getCustomerLink(contractId, LocalDateTime.now());
		if (customerLink.isPresent()) {
			int customerId = customerLink.get().getCustomerId();

			JSONObject customerJson = getCustomerDataJson(customerId).optJSONObject("customer");

			if (customerJson != null) {
				// The query runs against the customer object, so "/contact/email" means
				// customer.contact.email in the full document.
				JSONArray emails = (JSONArray) customerJson.optQuery("/contact/email");
				if (emails != null) {
					for (int index = 0; index < emails.length(); index++) {
						if (emails.get(index) instanceof JSONObject email) {
							contactItems.add(
									new CustomerContactItem().setName(email.optString("name")).setValue(email.optString("value")));
						}
					}
				}
			}
		}

		return contactItems;
	}

	/**
	 * <p>
	 * Getting the customer link of the contract active at the given time
	 *
	 * @param contractId contract id
	 * @param dateTime   time the link must be active at
	 */
	public Optional<CustomerLink> getCustomerLink(int contractId, LocalDateTime dateTime)
			throws SQLException {

		// Both bounds are inclusive. Only the first row read is used and there is no ORDER BY, so
		// if several links are active at that time, the database's order decides which one is
		// returned.
		Optional<CustomerLink> customerLink = Optional.empty();
		String query = "SELECT * FROM " + CustomerDao.TABLE_CUSTOMER_LINK
				+ " WHERE contract_id=? AND ( date_from<=? AND (date_to IS NULL OR date_to>=?))";
		try (PreparedStatement ps = con.prepareStatement(query);) {
			int parameterIndex = 1;
			ps.setInt(parameterIndex++, contractId);
			// The same instant is bound twice, once for the start bound and once for the end
			// bound.
			ps.setTimestamp(parameterIndex++, TimeUtils.convertLocalDateTimeToTimestamp(dateTime));
			ps.setTimestamp(parameterIndex++, TimeUtils.convertLocalDateTimeToTimestamp(dateTime));

			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					customerLink = Optional.of(new CustomerLink().setCustomerId(rs.getInt("customer_id"))
							.setContractId(rs.getInt("contract_id")).setCustomerAccount(rs.getLong("account"))
							.setPeriod(new PeriodWithTime(rs.getTimestamp("date_from"), rs.getTimestamp("date_to"))));
				}
			}
		}
		return customerLink;
	}

	/**
	 * Maps each contract id to the JSON of the customer linked to it now. A null list throws and
	 * an empty list returns an empty map without a query.
	 */
	public Map<Integer, JSONObject> getCustomerDataListForContracts(List<Integer> contractIds)
			throws SQLException {

		Objects.requireNonNull(contractIds, "contractIds must be not null");

		Map<Integer, JSONObject> result = new HashMap<>();

		if (Utils.isEmptyCollection(contractIds)) {
			return result;
		}

		// The LEFT JOIN behaves as an inner join because the WHERE tests link columns. The
		// contract ids are joined into the SQL text.
		String query = "SELECT customer.data, link.contract_id FROM " + CustomerDao.TABLE_CUSTOMER + " LEFT JOIN "
				+ CustomerDao.TABLE_CUSTOMER_LINK + " AS link ON customer.id=link.customer_id WHERE link.contract_id IN ("
				+ Utils.toString(contractIds) + ") AND ( link.date_from<=? AND (link.date_to IS NULL OR link.date_to>=?))";

		try (PreparedStatement ps = con.prepareStatement(query);) {

			LocalDateTime time = LocalDateTime.now();
			ps.setTimestamp(1, TimeUtils.convertLocalDateTimeToTimestamp(time));
			ps.setTimestamp(2, TimeUtils.convertLocalDateTimeToTimestamp(time));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// If a contract has two links active at once, the row read last replaces the
					// earlier entry in the map.
					result.put(rs.getInt("link.contract_id"), new JSONObject(rs.getString("customer.data")));
				}
			}
		}

		return result;
	}

	/**
	 * Inserts the link exactly as given and sets no account; a null link is ignored, while a
	 * non-null link must carry a period.
	 */
	public void addCustomerLink(CustomerLink customerLink)
			throws SQLException {

		if (customerLink == null) {
			return;
		}

		String query = "INSERT INTO " + CustomerDao.TABLE_CUSTOMER_LINK
				+ " SET customer_id=?, contract_id=?, date_from=?, date_to=?";

		try (PreparedStatement ps = con.prepareStatement(query);) {
			int parameterIndex = 1;
			ps.setInt(parameterIndex++, customerLink.getCustomerId());
			ps.setInt(parameterIndex++, customerLink.getContractId());
			ps.setTimestamp(parameterIndex++,
					TimeUtils.convertLocalDateTimeToTimestamp(customerLink.getPeriod().getLocalDateTimeFrom()));
			ps.setTimestamp(parameterIndex++,
					TimeUtils.convertLocalDateTimeToTimestamp(customerLink.getPeriod().getLocalDateTimeTo()));
			ps.executeUpdate();
		}
	}

	/**
	 * Creates an empty customer of the given type and returns its generated id. The data starts as
	 * "{}" so the update methods can parse it and compare against it.
	 */
	public int getNewCustomerId(CustomerType type)
			throws SQLException {

		int customerId;
		String query = "INSERT INTO " + CustomerDao.TABLE_CUSTOMER + " SET `type`=?, `data`=?";

		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, type.getType());
			ps.setString(2, "{}");
			ps.executeUpdate();
			customerId = ServerUtils.lastInsertId(ps);
		}

		return customerId;
	}

	/**
	 * Sets or removes the value at a slash path inside the customer JSON, writes it back with the
	 * old-text check, then logs the new value. It returns the written JSON text, or null when the
	 * stored value already equals fieldValue.
	 */
	public String updateCustomerFieldValue(int customerId, String fieldKey, String fieldValue, int userId)
			throws SQLException {

		String data = null;

		String querySelect = "SELECT data FROM " + CustomerDao.TABLE_CUSTOMER + " WHERE id=?";
		String queryUpdate = "UPDATE " + CustomerDao.TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

		try (PreparedStatement psSelect = con.prepareStatement(querySelect);
				PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {

			// The UPDATE matches only while data still equals the text read, so a concurrent
			// change makes it hit no row and the loop reads and applies the change again.
			while (true) {

				// "{}" stands in when no row exists for customerId; the UPDATE then matches
				// nothing, so the loop ends after that pass.
				String oldData = "{}";
				boolean exists = false;

				psSelect.setInt(1, customerId);
				try (ResultSet rs = psSelect.executeQuery()) {
					// id is the key, so at most one row arrives; oldData stays "{}" and exists
					// stays false when there is none.
					while (rs.next()) {
						oldData = rs.getString("data");
						exists = true;
					}
				}

				JSONObject customerFromDB = new JSONObject(oldData);
				JSONObject parentOfCustomer = customerFromDB;

				// For example, "/customer/contact/phone" splits into customer, contact and phone:
				// the loop walks or creates customer and contact, and phone becomes the key. A key
				// with no slash is set on the document root.
				String[] fields = (fieldKey.startsWith("/") ? fieldKey.substring(1) : fieldKey).split("/");

				for (int index = 0; index < fields.length - 1; index++) {

					// optJSONObject also returns null when the value is present but not an object,
					// so such a value is replaced by a new empty object.
					JSONObject innerParent = parentOfCustomer.optJSONObject(fields[index]);

					if (innerParent == null) {
						innerParent = new JSONObject();
						parentOfCustomer.put(fields[index], innerParent);
					}

					parentOfCustomer = innerParent;
				}

				String key = fields[fields.length - 1];
				// getString throws a JSONException when the existing value is not a string.
				String oldText = parentOfCustomer.has(key) ? parentOfCustomer.getString(key) : null;

				// Nothing is written in this case and data stays null, yet updateLog below still
				// runs, and it adds no row for an unchanged value.
				if (oldText != null && oldText.equals(fieldValue)) {
					break;
				}

				// A blank value for a contact field removes the key from customer.contact,
				// whatever path was given. For "/customer/contact/email" that removes
				// customer.contact.email; objects created on the walk above still remain in the
				// document.
				if (Utils.isBlankString(fieldValue) && isContactField(fieldKey)) {
					// The query is resolved from the document root.
					JSONObject contacts = (JSONObject) customerFromDB.optQuery("/customer/contact");
					if (contacts != null && contacts.has(key)) {
						contacts.remove(key);
					}
				} else if (Utils.isBlankString(fieldValue)) {
					if (parentOfCustomer.has(key)) {
						parentOfCustomer.remove(key);
					}
				} else {
					parentOfCustomer.put(key, fieldValue);
				}

				data = customerFromDB.toString();

				psUpdate.setString(1, data);
				psUpdate.setInt(2, customerId);
				psUpdate.setString(3, oldData);

				int updateRow = psUpdate.executeUpdate();

				if (getLogger().isDebugEnabled()) {
					getLogger().debug("updateCustomerFieldValue() => customerId = {}; newData = {}; oldData = {}; updateRow = {}",
							customerId, data, oldData, updateRow);
				}

				// A zero count with an existing row means the text changed after the read, so the
				// loop repeats with fresh data.
				if (updateRow > 0 || !exists) {
					break;
				}
			}

			// Non-contact keys are logged under their path with a leading slash, and contact keys
			// are moved under /customer/contact; the field UUID is empty.
			updateLog(customerId, fieldKey, "", fieldValue, userId);
		}
		return data;
	}

	/**
	 * Replaces the contact list of one type under customer.contact with the JSON array in value,
	 * or removes it when value is empty, then logs each entry's value and name. It returns the
	 * JSON text built on the last pass; value must be JSON array text or parsing throws.
	 */
	public String updateCustomerContact(int customerId, CustomerContactType contactType, String value, int userId)
			throws SQLException {

		String data = null;

		String querySelect = "SELECT data FROM " + CustomerDao.TABLE_CUSTOMER + " WHERE id=?";
		String queryUpdate = "UPDATE " + CustomerDao.TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

		try (PreparedStatement psSelect = con.prepareStatement(querySelect);
				PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {

			while (true) {
				String oldData = "{}";

				psSelect.setInt(1, customerId);
				try (ResultSet rs = psSelect.executeQuery()) {
					while (rs.next()) {
						oldData = rs.getString("data");
					}
				}

				JSONObject customerFromDB = new JSONObject(oldData);

				JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
				if (customer == null) {
					customer = new JSONObject();
					customerFromDB.put("customer", customer);
				}

				JSONObject contact = (JSONObject) customerFromDB.optQuery("/customer/contact");
				if (contact == null) {
					contact = new JSONObject();
					customer.put("contact", contact);
				}

				// The JSON key is the constant's name in lower case, while the log below uses
				// contactType.key.
				String key = contactType.name().toLowerCase();

				if (Utils.notEmptyString(value)) {
					contact.put(key, new JSONArray(value));
				} else if (contact.has(key)) {
					contact.remove(key);
				}
				data = customerFromDB.toString();

				// Equal text means there is nothing to write, so the loop ends without an UPDATE.
				if (oldData.equals(data)) {
					break;
				}

				psUpdate.setString(1, data);
				psUpdate.setInt(2, customerId);
				psUpdate.setString(3, oldData);

				int updateRow = psUpdate.executeUpdate();

				if (getLogger().isDebugEnabled()) {
					getLogger().debug("updateCustomerContact() => customerId = {}; newData = {}; oldData = {}; updateRow = {}",
							customerId, data, oldData, updateRow);
				}

				// Zero rows means another writer changed the data since the read, so the loop
				// reads again.
				if (updateRow > 0) {
					break;
				}
			}

			// Logging runs even when nothing was written; updateLog adds a row only when a value
			// differs. Each element must be an object, or getJSONObject throws.
			JSONArray jsonArray = Utils.notEmptyString(value) ? new JSONArray(value) : new JSONArray();
			for (int index = 0; index < jsonArray.length(); index++) {
				JSONObject jsonObject = jsonArray.getJSONObject(index);
				String uuid = jsonObject.optString("uuid");
				// Each entry gets two log fields, the value and the name, both keyed by the
				// entry's uuid so entries of the same type stay apart.
				updateLog(customerId, contactType.key, uuid, jsonObject.optString("value"), userId);
				updateLog(customerId, contactType.key + "/name", uuid, jsonObject.optString("name"), userId);
			}
		}
		return data;
	}

	/**
	 * Replaces customer.banks with the array in text, giving each entry without a uuid a new
	 * UUIDv7, then logs all bank values as one entry. Empty text leaves the stored banks as they
	 * are; the return value is the JSON text built on the last pass.
	 */
	public String updateCustomerBank(int customerId, String text, int userId)
			throws SQLException {

		String data = null;

		String querySelect = "SELECT data FROM " + CustomerDao.TABLE_CUSTOMER + " WHERE id=?";
		String queryUpdate = "UPDATE " + CustomerDao.TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

		try (PreparedStatement psSelect = con.prepareStatement(querySelect);
				PreparedStatement psUpdate = con.prepareStatement(queryUpdate)) {

			while (true) {
				String oldData = "{}";

				psSelect.setInt(1, customerId);
				try (ResultSet rs = psSelect.executeQuery()) {
					while (rs.next()) {
						oldData = rs.getString("data");
					}
				}

				JSONObject customerFromDB = new JSONObject(oldData);

				JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
				if (customer == null) {
					customer = new JSONObject();
					customerFromDB.put("customer", customer);
				}

				if (Utils.notEmptyString(text)) {
					JSONArray banks = new JSONArray(text);
					for (int index = 0; index < banks.length(); index++) {
						JSONObject bank = banks.getJSONObject(index);
						// The array is parsed again from text on every pass, so a retry gives such
						// entries another new uuid. Any entry without a uuid makes the new text
						// differ from the stored one, so a write takes place.
						if (bank.optString("uuid").isBlank()) {
							bank.put("uuid", Utils.randomUUIDv7().toString());
						}
					}
					customer.put("banks", banks);
				}

				data = customerFromDB.toString();

				if (oldData.equals(data)) {
					break;
				}

				psUpdate.setString(1, data);
				psUpdate.setInt(2, customerId);
				psUpdate.setString(3, oldData);

				int updateRow = psUpdate.executeUpdate();

				if (getLogger().isDebugEnabled()) {
					getLogger().debug("updateCustomerBank() => customerId = {}; newData = {}; oldData = {}; updateRow = {}",
							customerId, data, oldData, updateRow);
				}

				if (updateRow > 0) {
					break;
				}
			}

			StringBuilder banks = new StringBuilder();
			if (Utils.notEmptyString(text)) {
				// The values are joined with "; ", so entries valued A and B log as "A; B". The
				// text is parsed again here, so generated uuids are not part of it.
				new JSONArray(text).forEach(item -> banks.append(banks.length() > 0 ? "; " : "").append(((JSONObject) item).optString("value")));
			}
			// One log row with an empty uuid holds the whole joined list, under a key apart from
			// the banks key in the JSON.
			updateLog(customerId, "/customer/bank", "", banks.toString(), userId);
		}
		return data;
	}

	/**
	 * Reads customer.employee and converts each element with CustomerEmployee.fromJSON; it returns
	 * an empty list when the customer row or the array is absent.
	 */
	public List<CustomerEmployee> customerEmployeeList(int customerId)
			throws SQLException {

		String query = "SELECT data FROM " + CustomerDao.TABLE_CUSTOMER + " WHERE id=?";

		try (PreparedStatement ps = con.prepareStatement(query);) {
			List<CustomerEmployee> customerEmployees = new ArrayList<>();

			ps.setInt(1, customerId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					JSONObject json = new JSONObject(rs.getString("data"));
					if (json != null) {
						JSONArray array = (JSONArray) json.optQuery("/customer/employee");
						if (array != null) {
							for (int index = 0; index < array.length(); index++) {
								// getJSONObject throws when an element of the array is not an
								// object.
								customerEmployees.add(CustomerEmployee.fromJSON(array.getJSONObject(index)));
							}
						}
					}
				}
			}
			return customerEmployees;
		}
	}

	/**
	 * Inserts or replaces one employee in customer.employee by uuid, creating the customer and
	 * employee nodes when missing, then logs the employee's full JSON under a key that includes
	 * its uuid.
	 */
	public String customerEmployeeUpdate(int customerId, CustomerEmployee value, int userId)
			throws SQLException {

		String data = null;

		String querySelect = "SELECT data FROM " + CustomerDao.TABLE_CUSTOMER + " WHERE id=?";
		String queryUpdate = "UPDATE " + CustomerDao.TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

		try (PreparedStatement psSelect = con.prepareStatement(querySelect);
				PreparedStatement psUpdate = con.prepareStatement(queryUpdate);) {

			// A missing uuid is set on the caller's object before the loop, so every retry and the
			// log entry use the same one.
			if (Utils.isEmptyString(value.getUuid())) {
				value.setUuid(UUID.randomUUID().toString());
			}

			while (true) {
				String oldData = "{}";

				psSelect.setInt(1, customerId);
				try (ResultSet rs = psSelect.executeQuery()) {
					while (rs.next()) {
						oldData = rs.getString("data");
					}
				}

				JSONObject customerFromDB = new JSONObject(oldData);

				JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
				if (customer == null) {
					customer = new JSONObject();
					customerFromDB.put("customer", customer);
				}

				// The query runs against the customer object, so "/employee" means
				// customer.employee; a non-array value there fails the cast.
				JSONArray employee = (JSONArray) customer.optQuery("/employee");
				if (employee == null) {
					employee = new JSONArray();
					customer.put("employee", employee);
				}
				boolean update = false;
				String uuid = value.getUuid();
				// The loop does not stop at a match, so every entry with that uuid is replaced;
				// with no match the employee is appended.
				for (int index = 0; index < employee.length(); index++) {
					JSONObject json = employee.getJSONObject(index);
					if (json.optString("uuid").equals(uuid)) {
						employee.put(index, value.toJSON());
						update = true;
					}
				}

				if (!update) {
					employee.put(value.toJSON());
				}

				data = customerFromDB.toString();

				if (oldData.equals(data)) {
					break;
				}

				psUpdate.setString(1, data);
				psUpdate.setInt(2, customerId);
				psUpdate.setString(3, oldData);

				int updateRow = psUpdate.executeUpdate();

				if (getLogger().isDebugEnabled()) {
					getLogger().debug("updateCustomerEmployee() => customerId = {}; newData = {}; oldData = {}; updateRow = {}",
							customerId, data, oldData, updateRow);
				}

				if (updateRow > 0) {
					break;
				}
			}

			updateLog(customerId, "/customer/employee-" + value.getUuid(), value.getUuid(), value.toJSON().toString(), userId);
		}
		return data;
	}

	/**
	 * Removes the first employee whose uuid matches and logs a null value under that employee's
	 * key. When customer or employee nodes were missing, the empty ones created here make the text
	 * differ and get written.
	 */
	public String customerEmployeeDelete(int customerId, String uuid, int userId)
			throws SQLException {

		String data = null;

		String querySelect = "SELECT data FROM " + CustomerDao.TABLE_CUSTOMER + " WHERE id=?";
		String queryUpdate = "UPDATE " + CustomerDao.TABLE_CUSTOMER + " SET data=? WHERE id=? AND data=?";

		try (PreparedStatement psSelect = con.prepareStatement(querySelect);
				PreparedStatement psUpdate = con.prepareStatement(queryUpdate);) {

			while (true) {
				String oldData = "{}";

				psSelect.setInt(1, customerId);
				try (ResultSet rs = psSelect.executeQuery()) {
					while (rs.next()) {
						oldData = rs.getString("data");
					}
				}

				JSONObject customerFromDB = new JSONObject(oldData);

				JSONObject customer = (JSONObject) customerFromDB.optQuery("/customer");
				if (customer == null) {
					customer = new JSONObject();
					customerFromDB.put("customer", customer);
				}

				JSONArray employee = (JSONArray) customer.optQuery("/employee");
				if (employee == null) {
					employee = new JSONArray();
					customer.put("employee", employee);
				}

				for (int index = 0; index < employee.length(); index++) {
					JSONObject json = employee.getJSONObject(index);
					if (json.optString("uuid").equals(uuid)) {
						// Stopping here also keeps the loop off the shifted indexes that follow a
						// removal.
						employee.remove(index);
						break;
					}
				}

				data = customerFromDB.toString();

				if (oldData.equals(data)) {
					break;
				}

				psUpdate.setString(1, data);
				psUpdate.setInt(2, customerId);
				psUpdate.setString(3, oldData);

				int updateRow = psUpdate.executeUpdate();

				if (getLogger().isDebugEnabled()) {
					getLogger().debug("updateCustomerEmployee() => customerId = {}; newData = {}; oldData = {}; updateRow = {}",
							customerId, data, oldData, updateRow);
				}

				if (updateRow > 0) {
					break;
				}
			}
			updateLog(customerId, "/customer/employee-" + uuid, uuid, null, userId);
		}
		return data;
	}

	/**
	 * Substring test: any key containing phone or email, at any depth, counts as a contact field.
	 */
	private boolean isContactField(String fieldKey) {
		return fieldKey.contains("phone") || fieldKey.contains("home_phone") || fieldKey.contains("email");
	}

	/**
	 * Keeps at most one current log row (old=0) per customer, key and uuid. Keys are normalised
	 * first: "email" becomes "/email" and then "/customer/contact/email", while "/customer/name"
	 * stays as it is.
	 */
	private void updateLog(int customerId, String fieldKey, String fieldUUID, String fieldValue, int userId)
			throws SQLException {

		if (!fieldKey.startsWith("/")) {
			fieldKey = "/" + fieldKey;
		}
		if (isContactField(fieldKey) && !fieldKey.startsWith("/customer/contact")) {
			fieldKey = "/customer/contact" + fieldKey;
		}

		// Marks the current entry as old only when its value differs; the new row is inserted only
		// when no current entry remains, that is the value changed or the field had none.
		String queryUpdate = "UPDATE " + CustomerDao.TABLE_CUSTOMER_LOG
				+ " SET old=1 WHERE old=0 AND customer_id=? AND field_key=? AND field_uuid=? AND field_value<>?";

		String querySelect = "SELECT COUNT(*) FROM " + CustomerDao.TABLE_CUSTOMER_LOG
				+ " WHERE old=0 AND customer_id=? AND field_key=? AND field_uuid=?";

		String queryInsert = "INSERT INTO " + CustomerDao.TABLE_CUSTOMER_LOG
				+ " SET `customer_id`=?, `update_time`=NOW(), `user_id`=?, field_key=?, field_uuid=?, field_value=?";

		try (PreparedStatement psUpdate = con.prepareStatement(queryUpdate);
				PreparedStatement psSelect = con.prepareStatement(querySelect);
				PreparedStatement psInsert = con.prepareStatement(queryInsert);) {

			psUpdate.setInt(1, customerId);
			psUpdate.setString(2, fieldKey);
			psUpdate.setString(3, fieldUUID);
			psUpdate.setString(4, Utils.maskBlank(fieldValue, ""));
			psUpdate.executeUpdate();

			psSelect.setInt(1, customerId);
			psSelect.setString(2, fieldKey);
			psSelect.setString(3, fieldUUID);
			int current;
			try (ResultSet rs = psSelect.executeQuery()) {
				// COUNT(*) yields exactly one row, so next() needs no check.
				rs.next();
				current = rs.getInt(1);
			}

			// Example: current "A" and new "B" means A is marked old, the count is 0 and B is
			// inserted; new "A" matches nothing, the count is 1 and no row is added; a field never
			// logged counts 0 and gets its first row.
			if (current == 0) {
				int parameterIndex = 1;
				psInsert.setInt(parameterIndex++, customerId);
				psInsert.setInt(parameterIndex++, userId);
				psInsert.setString(parameterIndex++, fieldKey);
				psInsert.setString(parameterIndex++, fieldUUID);
				psInsert.setString(parameterIndex, Utils.maskBlank(fieldValue, ""));
				psInsert.executeUpdate();
			}
		}
	}

	/**
	 * A non-positive id returns an empty object without a query; otherwise the stored data text is
	 * parsed.
	 */
	public JSONObject getCustomerDataJson(int customerId)
			throws SQLException {
		if (customerId <= 0) {
			return new JSONObject();
		}

		return new JSONObject(getCustomer(customerId).getData());
	}

	/**
	 * Returns null when no row has the id; a found customer costs a second query for its linked
	 * contracts.
	 */
	public Customer getCustomer(int customerId)
			throws SQLException {

		try (PreparedStatement psSelect = con
				.prepareStatement("SELECT * FROM " + CustomerDao.TABLE_CUSTOMER + " WHERE id=?");) {
			psSelect.setInt(1, customerId);
			try (ResultSet rs = psSelect.executeQuery();) {
				// Returns on the first row; id is the primary key lookup. The count is of the
				// contracts linked now.
				while (rs.next()) {
					return new Customer().setId(customerId).setCustomerType(CustomerType.defineType(rs.getString("type")))
							.setData(rs.getString("data")).setContractCount(getCustomerContracts(customerId, LocalDateTime.now()).size());
				}
			}
		}

		return null;
	}

	/**
	 * Finds customers of the type whose current log row for the key equals value exactly, and
	 * returns a short JSON summary of each. The key must be the normalised form updateLog stores;
	 * a customer with several matching current rows appears once per row.
	 */
	public JSONArray searchByKey(CustomerType customerType, String key, String value)
			throws SQLException {

		JSONArray customers = new JSONArray();

		// The WHERE on cl makes the LEFT JOIN act as an inner join.
		String query = "SELECT c.`id`, c.`data` FROM " + CustomerDao.TABLE_CUSTOMER + " AS c LEFT JOIN "
				+ CustomerDao.TABLE_CUSTOMER_LOG
				+ " AS cl ON cl.`customer_id`=c.`id` WHERE c.`type`=? AND cl.`old`=0 AND cl.`field_key`=? AND cl.`field_value`=?";

		try (PreparedStatement psSelect = con.prepareStatement(query);) {
			int parameterIndex = 1;
			psSelect.setString(parameterIndex++, customerType.getType());
			psSelect.setString(parameterIndex++, key);
			psSelect.setString(parameterIndex, value);

			try (ResultSet rs = psSelect.executeQuery();) {
				while (rs.next()) {
					JSONObject customerFromDB = new JSONObject(rs.getString("data"));
					JSONObject customer = new JSONObject();

					if (customerType == CustomerType.JUR_CUSTOMER) {
						customer.put("id", rs.getInt("id"));
						// org.json drops a key put with a null value, so a path missing from the
						// data leaves that key out of the summary.
						customer.put("title", customerFromDB.optQuery(Customer.Keys.NAME.key()));
						customer.put("inn", customerFromDB.optQuery(Customer.Keys.INN.key()));
						customer.put("ogrn", customerFromDB.optQuery(Customer.Keys.OGRN.key()));
					} else if (customerType == CustomerType.FIZ_CUSTOMER) {
						StringBuilder fio = new StringBuilder();

						Object last = customerFromDB.optQuery(Customer.Keys.LAST_NAME.key());
						// Parts are joined by spaces and trimmed later, so last name A and first
						// name B with no middle name give "A B".
						fio.append(last == null ? "" : last + " ");

						Object first = customerFromDB.optQuery(Customer.Keys.FIRST_NAME.key());
						fio.append(first == null ? "" : first + " ");

						Object middle = customerFromDB.optQuery(Customer.Keys.MIDDLE_NAME.key());
						fio.append(middle == null ? "" : middle);

						StringBuilder passport = new StringBuilder();
						Object passportRF = customerFromDB.optQuery(Customer.CustomerFizDocument.PASSPORT_RF.key());
						if (passportRF != null) {
							JSONObject passportObject = (JSONObject) passportRF;
							passport.append(passportObject.optString("series")).append(" ").append(passportObject.optString("number"));
						}

						Object birthday = customerFromDB.optQuery(Customer.Keys.BIRTHDAY.key());

						customer.put("id", rs.getInt("id"));
						customer.put("title", fio.toString().trim());
						// The stored birthday must be an ISO yyyy-MM-dd string for
						// LocalDate.parse; it is shown as dd.MM.yyyy.
						customer.put("birthday", birthday == null ? "" : TimeUtils.format(LocalDate.parse((String) birthday), "dd.MM.yyyy"));
						customer.put("passport", passport.toString().trim());
					}
					// Types other than the two handled produce an empty object that is still
					// added.
					customers.put(customer);
				}
			}
		}

		return customers;
	}

	/**
	 * Links the contract to customerId from linkDateTimeFrom onward with an open end, and adjusts
	 * the contract's existing links of any customer first. A null start does nothing at all.
	 */
	public void setCustomerLink(int contractId, int customerId, LocalDateTime linkDateTimeFrom)
			throws SQLException {

		if (linkDateTimeFrom == null) {
			return;
		}

		String selectQuery = "SELECT * FROM " + CustomerDao.TABLE_CUSTOMER_LINK + " WHERE contract_id=?";
		String insertQuery = "INSERT INTO " + CustomerDao.TABLE_CUSTOMER_LINK
				+ " SET contract_id=?, customer_id=?, date_from=?";
		String updateQuery = "UPDATE " + CustomerDao.TABLE_CUSTOMER_LINK
				+ " SET date_to=? WHERE contract_id=? AND customer_id=? AND date_from=?";
		String deleteQuery = "DELETE FROM " + CustomerDao.TABLE_CUSTOMER_LINK
				+ " WHERE contract_id=? AND customer_id=? AND date_from=? AND date_to<=>?";

		try (PreparedStatement psSelect = con.prepareStatement(selectQuery);
				PreparedStatement psInsert = con.prepareStatement(insertQuery);
				PreparedStatement psUpdate = con.prepareStatement(updateQuery);
				PreparedStatement psDelete = con.prepareStatement(deleteQuery);) {

			// One index variable serves every statement and is reset to 1 before each binding.
			int parameterIndex = 1;
			psSelect.setInt(parameterIndex++, contractId);
			try (ResultSet rs = psSelect.executeQuery();) {
				while (rs.next()) {

					int linkCustomerId = rs.getInt("customer_id");
					LocalDateTime dateFrom = TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("date_from"));
					LocalDateTime dateTo = TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("date_to"));

					// link from and to before new link
					if ((dateFrom != null && dateFrom.isBefore(linkDateTimeFrom))
							&& (dateTo != null && dateTo.isBefore(linkDateTimeFrom))) {
						// A link with both ends before the new start is kept as is.
						continue;
					}

					// link starts after new link
					if (dateFrom != null && linkDateTimeFrom.isBefore(dateFrom)) {
						parameterIndex = 1;
						psDelete.setInt(parameterIndex++, contractId);
						psDelete.setInt(parameterIndex++, linkCustomerId);
						psDelete.setTimestamp(parameterIndex++, rs.getTimestamp("date_from"));
						// "date_to<=>?" also matches a NULL date_to, so an open later link is
						// deleted too.
						psDelete.setTimestamp(parameterIndex, rs.getTimestamp("date_to"));
						psDelete.executeUpdate();
						continue;
					}

					// link starts before new link and is open or ends after it
					if (dateFrom != null && dateFrom.isBefore(linkDateTimeFrom)
							&& (dateTo == null || linkDateTimeFrom.isBefore(dateTo))) {
						parameterIndex = 1;
						psUpdate.setTimestamp(parameterIndex++,
								TimeUtils.convertLocalDateTimeToTimestamp(linkDateTimeFrom.minusSeconds(1)));
						psUpdate.setInt(parameterIndex++, contractId);
						psUpdate.setInt(parameterIndex++, linkCustomerId);
						psUpdate.setTimestamp(parameterIndex, rs.getTimestamp("date_from"));
						psUpdate.executeUpdate();
					}
				}
			}

			// The new link gets no date_to and no account.
			parameterIndex = 1;
			psInsert.setInt(parameterIndex++, contractId);
			psInsert.setInt(parameterIndex++, customerId);
			psInsert.setTimestamp(parameterIndex, TimeUtils.convertLocalDateTimeToTimestamp(linkDateTimeFrom));
			psInsert.executeUpdate();
		}
	}

	/**
	 * Lists the contracts linked to the customer at onTime, or through any link when onTime is
	 * null. The bounds here are exclusive and a NULL date_from counts as open, which differs from
	 * the inclusive test in getCustomerLink.
	 */
	public List<CustomerContract> getCustomerContracts(int customerId, LocalDateTime onTime)
			throws SQLException {

		List<CustomerContract> contracts = new ArrayList<>();

		String selectQuery = "SELECT c.id, c.title, c.comment, cl.account FROM " + CustomerDao.TABLE_CUSTOMER_LINK
				+ " AS cl LEFT JOIN contract AS c ON c.id=cl.contract_id WHERE cl.customer_id=?" + (onTime != null
						? " AND ( cl.date_from IS NULL OR cl.date_from<?) AND ( cl.date_to IS NULL OR cl.date_to>? )"
						: "");

		try (PreparedStatement psSelect = con.prepareStatement(selectQuery);) {
			int parameterIndex = 1;
			psSelect.setInt(parameterIndex++, customerId);
			if (onTime != null) {
				psSelect.setTimestamp(parameterIndex++, TimeUtils.convertLocalDateTimeToTimestamp(onTime));
				psSelect.setTimestamp(parameterIndex, TimeUtils.convertLocalDateTimeToTimestamp(onTime));
			}
			try (ResultSet rs = psSelect.executeQuery();) {
				while (rs.next()) {
					int id = rs.getInt("id");
					// A link whose contract has no row in contract returns a NULL id, which getInt
					// reads as 0, so it is skipped.
					if (id > 0) {
						contracts.add(new CustomerContract().setContractId(id).setTitle(rs.getString("title"))
								.setComment(rs.getString("comment")).setAccount(rs.getLong("account")));
					}
				}
			}
		}

		return contracts;
	}

	/**
	 * <p>
	 * Closes the open customer link of the contract at the given time
	 *
	 * @return true if a link was closed
	 */
	public boolean setCustomerUnlinkContract(int contractId, LocalDateTime unlinkTime)
			throws SQLException {

		boolean result;
		// Every open link of the contract gets the same end; a contract with only closed links
		// returns false.
		String updateQuery = "UPDATE " + CustomerDao.TABLE_CUSTOMER_LINK
				+ " SET date_to=? WHERE contract_id=? AND date_to IS NULL";

		try (PreparedStatement psUpdate = con.prepareStatement(updateQuery)) {
			int parameterIndex = 1;
			psUpdate.setTimestamp(parameterIndex++, TimeUtils.convertLocalDateTimeToTimestamp(unlinkTime));
			psUpdate.setInt(parameterIndex, contractId);
			result = psUpdate.executeUpdate() > 0;
		}

		return result;
	}

	/**
	 * Returns, as JSON array text, all log rows for the key, old and current, newest first, each
	 * with uuid, value, formatted time and user id. A positive lastRecordCount limits how many
	 * rows come back.
	 */
	public String getCustomerParameterHistory(int customerId, String fieldKey, int lastRecordCount)
			throws SQLException {

		JSONArray jsonArray = new JSONArray();

		String query = "SELECT * FROM " + CustomerDao.TABLE_CUSTOMER_LOG
				+ " WHERE customer_id=? AND field_key=? ORDER BY update_time DESC " + (lastRecordCount > 0 ? " LIMIT ?" : "");

		try (PreparedStatement psSelect = con.prepareStatement(query);) {
			int parameterIndex = 1;
			psSelect.setInt(parameterIndex++, customerId);
			psSelect.setString(parameterIndex++, fieldKey);

			if (lastRecordCount > 0) {
				psSelect.setInt(parameterIndex, lastRecordCount);
			}

			try (ResultSet rs = psSelect.executeQuery()) {
				while (rs.next()) {
					JSONObject json = new JSONObject().put("uuid", rs.getString("field_uuid"))
							.put("value", rs.getString("field_value"))
							.put("date", TimeUtils.format(rs.getTimestamp("update_time"), "dd.MM.yyyy HH:mm:ss"))
							.put("userId", rs.getInt("user_id"));
					jsonArray.put(json);
				}
			}
		}
		return jsonArray.toString();
	}

	/**
	 * Returns the current logged value for the key, or null when there is none; with several
	 * current rows under different uuids, the row read last wins.
	 */
	public String getCustomerParameter(int customerId, String fieldKey)
			throws SQLException {

		String value = null;

		String query = "SELECT * FROM `" + CustomerDao.TABLE_CUSTOMER_LOG
				+ "` WHERE `customer_id`=? AND old=0 AND `field_key`=?";

		try (PreparedStatement psSelect = con.prepareStatement(query);) {
			int parameterIndex = 1;
			psSelect.setInt(parameterIndex++, customerId);
			psSelect.setString(parameterIndex++, fieldKey);
			try (ResultSet rs = psSelect.executeQuery();) {
				while (rs.next()) {
					value = rs.getString("field_value");
				}
			}

		}

		return value;
	}

	/**
	 * <p>
	 * Deletes the customer together with its log and links
	 */
	public void deleteCustomer(int customerId)
			throws SQLException {

		// Rows in customer_account are left as they are, so any accounts still carry this
		// customer's id.
		String queryDelete = "DELETE FROM " + CustomerDao.TABLE_CUSTOMER + " WHERE id=?";
		String queryDeleteLog = "DELETE FROM " + CustomerDao.TABLE_CUSTOMER_LOG + " WHERE customer_id=?";
		String queryDeleteLink = "DELETE FROM " + CustomerDao.TABLE_CUSTOMER_LINK + " WHERE customer_id=?";

		try (PreparedStatement psDelete = con.prepareStatement(queryDelete);
				PreparedStatement psDeleteLog = con.prepareStatement(queryDeleteLog);
				PreparedStatement psDeleteLink = con.prepareStatement(queryDeleteLink);) {
			psDelete.setInt(1, customerId);
			psDelete.executeUpdate();
			psDeleteLog.setInt(1, customerId);
			psDeleteLog.executeUpdate();
			psDeleteLink.setInt(1, customerId);
			psDeleteLink.executeUpdate();
		}
	}

	/**
	 * Returns the customer that holds the account, or null when the account has no row. The row
	 * read last wins, and an account whose customer row is missing yields id 0 from the NULL
	 * columns.
	 */
	public Customer customerByCustomerAccount(long account)
			throws SQLException {

		Customer customer = null;
		String query = "SELECT * FROM " + CustomerDao.TABLE_CUSTOMER_ACCOUNT + " AS ca LEFT JOIN "
				+ CustomerDao.TABLE_CUSTOMER + " AS c ON c.id=ca.customer_id WHERE ca.account=?";
		try (PreparedStatement ps = con.prepareStatement(query);) {

			ps.setLong(1, account);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					customer = new Customer().setId(rs.getInt("id")).setCustomerType(CustomerType.defineType(rs.getString("type")))
							.setData(rs.getString("data"));
				}
			}
		}

		return customer;
	}

	/**
	 * Lists the customer's accounts in number order with their counts of open links that began
	 * before now. The list always begins with one CustomerAccount built by the no-argument
	 * constructor, placed ahead of the stored ones.
	 */
	public List<CustomerAccount> customerAccounts(int customerId)
			throws SQLException {

		List<CustomerAccount> accounts = new ArrayList<>();
		accounts.add(new CustomerAccount());

		String querySelect = "SELECT * FROM " + CustomerDao.TABLE_CUSTOMER_ACCOUNT
				+ " WHERE `customer_id`=? ORDER BY `account`";
		String querySelectCount = "SELECT `account`, COUNT(*) FROM " + CustomerDao.TABLE_CUSTOMER_LINK
				+ " WHERE `customer_id`=? AND `date_from`<now() AND `date_to` IS NULL GROUP BY `account`";

		try (PreparedStatement psSelect = con.prepareStatement(querySelect);
				PreparedStatement psSelectCount = con.prepareStatement(querySelectCount);) {
			psSelect.setInt(1, customerId);
			try (ResultSet rs = psSelect.executeQuery()) {
				while (rs.next()) {
					accounts.add(new CustomerAccount(rs.getLong("account"), 0));
				}
			}
			psSelectCount.setInt(1, customerId);
			try (ResultSet rs = psSelectCount.executeQuery()) {
				while (rs.next()) {
					long account = rs.getLong(1);
					int count = rs.getInt(2);
					// Counts are matched to list entries by account number; accounts without open
					// links keep the count 0 they were built with.
					accounts.stream().filter(customerAccount -> customerAccount.getAccount() == account)
							.forEach(customerAccount -> customerAccount.setContractCount(count));
				}
			}
		}

		return accounts;
	}

	/**
	 * Assigns an account to the customer. A positive account is taken over from a released row or
	 * else inserted; with 0 in "free" mode the lowest free number from the start setting is
	 * chosen; with 0 in any other mode the insert leaves the number to the database. It returns
	 * the account with the number in use.
	 */
	public CustomerAccount customerAccountAdd(int customerId, long account, int userId)
			throws SQLException {

		CustomerAccount customerAccount = new CustomerAccount();
		customerAccount.setAccount(account);

		long freeStart = Setup.getSetup().getLong("customer.account.mode.free.start", 0L);
		String accountMode = Setup.getSetup().get("customer.account.mode", "max");

		// MySQL user variables pair each account at or above the start with the one before it in
		// order, and the first pair whose previous+1 differs gives the gap. For 100, 101 and 103
		// from 100 the pairs are (NULL,100), (100,101) and (101,103), so 102 is returned; the NULL
		// pair drops out because its test is NULL.
		String querySelect = "SELECT a+1 FROM ("
				+ "SELECT @account a, @account := `account` b FROM customer_account, (SELECT @account := NULL)T"
				+ " WHERE `account`>=? ORDER BY `account`" + ")T WHERE a+1<>b LIMIT 1";

		// In "free" mode the lookup leaves the account at 1 or more, so the account column is
		// always bound then; only a 0 account outside that mode leaves it out.
		String queryInsert = "INSERT " + CustomerDao.TABLE_CUSTOMER_ACCOUNT + " SET "
				+ ((account > 0 || "free".equals(accountMode)) ? "`account`=?, " : "") + "`customer_id`=?, `user_id`=?";

		String queryUpdate = "UPDATE " + CustomerDao.TABLE_CUSTOMER_ACCOUNT
				+ " SET `customer_id`=? WHERE `account`=? AND `customer_id`=0";

		try (PreparedStatement psSelect = con.prepareStatement(querySelect);
				PreparedStatement psUpdate = con.prepareStatement(queryUpdate);
				PreparedStatement psInsert = con.prepareStatement(queryInsert, Statement.RETURN_GENERATED_KEYS);) {
			if (account == 0 && "free".equals(accountMode)) {
				psSelect.setLong(1, freeStart);
				try (ResultSet rs = psSelect.executeQuery()) {
					while (rs.next()) {
						account = rs.getLong(1);
					}
				}
				// With no gap found the account follows the highest one at or above the start, or
				// is the start itself (at least 1) when there is none.
				if (account == 0) {
					try (PreparedStatement psMax = con.prepareStatement(
							"SELECT MAX(`account`) FROM " + CustomerDao.TABLE_CUSTOMER_ACCOUNT + " WHERE `account`>=?")) {
						psMax.setLong(1, freeStart);
						try (ResultSet rs = psMax.executeQuery()) {
							// MAX over no rows still returns one NULL row, read as 0, so the
							// result is 1. With a start of 1000 and no rows, Math.max then gives
							// 1000; with contiguous 1000 to 1005, it gives 1006.
							account = rs.next() ? rs.getLong(1) + 1 : 0;
						}
					}
					account = Math.max(account, Math.max(freeStart, 1));
				}
			}

			customerAccount.setAccount(account);

			boolean update = false;
			// A positive number is first offered to a released row; only when none matches is a
			// new row inserted.
			if (account > 0) {
				psUpdate.setInt(1, customerId);
				psUpdate.setLong(2, account);
				update = psUpdate.executeUpdate() > 0;
			}

			if (!update) {
				int index = 1;
				if (account > 0) {
					psInsert.setLong(index++, account);
				}
				psInsert.setInt(index++, customerId);
				psInsert.setInt(index++, userId);
				psInsert.executeUpdate();
				// The number is read back from the generated key of the insert.
				customerAccount.setAccount(ServerUtils.lastInsertLongId(psInsert));
			}
		}

		return customerAccount;
	}

	/**
	 * Releases an account by setting its customer_id to 0 and keeps the row for reuse. It refuses
	 * while this customer has open links started before now that use the account.
	 */
	public void customerAccountDelete(int customerId, long account)
			throws SQLException {

		String querySelect = "SELECT count(*) FROM " + CustomerDao.TABLE_CUSTOMER_LINK
				+ " WHERE `account`=? AND `customer_id`=? AND date_from<now() AND date_to IS NULL";

		String queryUpdate = "UPDATE " + CustomerDao.TABLE_CUSTOMER_ACCOUNT + " SET customer_id=0 WHERE account=?";
		try (PreparedStatement psSelect = con.prepareStatement(querySelect);
				PreparedStatement psUpdate = con.prepareStatement(queryUpdate);) {
			psSelect.setLong(1, account);
			psSelect.setInt(2, customerId);
			try (ResultSet rs = psSelect.executeQuery()) {
				int count = 0;
				while (rs.next()) {
					count = rs.getInt(1);
				}
				if (count > 0) {
					// The refusal is raised as an SQLException whose message includes the number
					// of linked contracts, so callers handle it like a database error.
					throw new SQLException("Удаление не возможно, есть привязанные договора (" + count + " дог.)");
				}
				psUpdate.setLong(1, account);
				psUpdate.executeUpdate();
			}
		}
	}

	/**
	 * Sets the account on the contract's currently open link to this customer that has already
	 * started; if there is no such link, nothing changes.
	 */
	public void customerAccountSet(int customerId, int contractId, long account)
			throws SQLException {

		try (PreparedStatement ps = con.prepareStatement("UPDATE " + CustomerDao.TABLE_CUSTOMER_LINK
				+ " SET `account`=? WHERE `customer_id`=? AND `contract_id`=? AND `date_from`<=now() AND `date_to` IS NULL")) {
			ps.setLong(1, account);
			ps.setInt(2, customerId);
			ps.setInt(3, contractId);
			ps.executeUpdate();
		}
	}
}
