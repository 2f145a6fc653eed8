/*
 * Manages contract payments in contract_payment through a caller-supplied JDBC connection: listing
 * by contract and period, lookup, insert or update, deletion that first copies rows into
 * contract_payment_deleted, and a virtual payment that raises a negative balance to zero. Id-list
 * methods parse a comma-separated string into integers and build one "?" per id, so the same list
 * binds every statement. The deprecated overloads at the end convert their arguments and delegate
 * to the current methods.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class PaymentManager {
	private static final String TABLE_CONTRACT_PYAMENT = "contract_payment";
	private static final String TABLE_CONTRACT_PYAMENT_DELETED = "contract_payment_deleted";

	/**
	 * Shared by every method here; this class never closes it.
	 */
	private Connection con;

	public PaymentManager(Connection con) {
		this.con = con;
	}

	/**
	 * Get list of contract's payments
	 *
	 * @param contractId
	 *            contract id
	 * @return list of payments
	 */
	public List<Payment> getPaymentList(int contractId) throws SQLException {
		// A null period means no date bounds.
		return getPaymentList(contractId, null);
	}

	public List<Payment> getPaymentList(int contractId, Period period)
			throws SQLException {
		List<Payment> result = new ArrayList<Payment>();
		int index = 1;

		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM ").append(TABLE_CONTRACT_PYAMENT);
		query.append(" WHERE cid=?");

		if (period != null) {
			if (period.getDateFrom() != null) {
				query.append(" AND dt>=?");
			}

			if (period.getDateTo() != null) {
				// Uses a strict "<" against the day after dateTo, so the whole of dateTo is
				// included. For example, a period ending on the 31st binds the 1st of the next
				// month.
				query.append(" AND dt<?");
			}
		}
		query.append(" ORDER BY dt");

		PreparedStatement ps = con.prepareStatement(query.toString());
		ps.setInt(index++, contractId);

		if (period != null && period.getDateFrom() != null) {
			ps.setDate(index++,
					TimeUtils.convertDateToSqlDate(period.getDateFrom()));
		}

		if (period != null && period.getDateTo() != null) {
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(TimeUtils
					.getNextDay(period.getDateTo())));
		}

		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			result.add(getPaymentFromRs(rs));
		}
		rs.close();
		ps.close();

		return result;
	}

	public void updatePayment(Payment payment) throws BGException {
		try {
			if (payment != null) {
				String query = null;
				PreparedStatement ps = null;

				// Only a negative id inserts; an id of 0 or more takes the UPDATE path and fills
				// the WHERE id placeholder, which JDBC allows to be bound before the others.
				if (payment.getId() < 0) {
					query = "INSERT INTO contract_payment SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?";
					ps = con.prepareStatement(query,
							Statement.RETURN_GENERATED_KEYS);
				} else {
					query = "UPDATE contract_payment SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?";
					ps = con.prepareStatement(query);
					ps.setInt(7, payment.getId());
				}

				ps.setDate(1, TimeUtils.convertDateToSqlDate(payment.getDate()));
				ps.setInt(2, payment.getContractId());
				ps.setInt(3, payment.getTypeId());
				ps.setInt(4, payment.getUserId());
				ps.setBigDecimal(5, payment.getSum());
				ps.setString(6, payment.getComment());
				ps.executeUpdate();

				// After an insert the generated key is written back into the passed Payment.
				if (payment.getId() < 0) {
					payment.setId(ServerUtils.lastInsertId(ps));
				}
				ps.close();
			}
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

	public Payment getPaymentById(int id) throws BGException {
		try {
			// Stays null when no row has this id.
			Payment result = null;

			StringBuilder query = new StringBuilder();
			query.append("SELECT * FROM ").append(TABLE_CONTRACT_PYAMENT);
			query.append(" WHERE id=?");

			PreparedStatement ps = con.prepareStatement(query.toString());
			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = getPaymentFromRs(rs);
			}

			ps.close();
			return result;
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

	public boolean deletePayment(int id) throws BGException {
		try {
			boolean result = false;

			// The row is copied into the deleted table before the DELETE, since afterwards it no
			// longer exists to copy.
			String query = "INSERT INTO " + TABLE_CONTRACT_PYAMENT_DELETED
					+ " SELECT * FROM " + TABLE_CONTRACT_PYAMENT
					+ " WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();

			ps = con.prepareStatement("DELETE FROM " + TABLE_CONTRACT_PYAMENT
					+ " WHERE id=?");
			ps.setInt(1, id);

			// True only when the DELETE removed at least one row; a missing id gives false.
			result = ps.executeUpdate() > 0;
			ps.close();

			// Clears lm on the archived copy, but only for this single-id path; deletePaymentsById
			// leaves lm as copied.
			ps = con.prepareStatement("UPDATE " + TABLE_CONTRACT_PYAMENT_DELETED
					+ " SET lm=null WHERE id=?");
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();

			return result;
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

	public void zeroBalancePayment(Date date, int contractId, int paymentTypeId)
			throws BGException {
		zeroBalancePayment(date, contractId, paymentTypeId,
				"Виртуальный платеж для обнуления баланса");
	}

	/**
	 * Does nothing when date is null or the balance on that date is zero or positive. For a
	 * balance of -150 it records a payment of 150 with user id 0, then asks BalanceUtils to update
	 * the balance for that date.
	 */
	public void zeroBalancePayment(Date date, int contractId, int paymentTypeId,
			String paymentComment) throws BGException {
		if (date != null) {
			try (BalanceUtils bu = new BalanceUtils(con)) {
				BigDecimal balance = bu.getBalance(date, contractId);
				BigDecimal delta;
				// Only a negative balance yields a payment; abs turns the debt into a positive
				// sum.
				if (balance.compareTo(BigDecimal.ZERO) < 0) {
					delta = balance.abs();
				} else {
					return;
				}

				Payment payment = new Payment().setTypeId(paymentTypeId)
						.setContractId(contractId).setDate(date).setSum(delta)
						.setComment(paymentComment).setUserId(0);

				updatePayment(payment);
				bu.updateBalance(date, contractId);
			}
		}
	}

	private Payment getPaymentFromRs(ResultSet rs) throws SQLException {
		Payment payment = new Payment();
		payment.setId(rs.getInt("id"));
		payment.setContractId(rs.getInt("cid"));
		payment.setComment(rs.getString("comment"));
		payment.setDate(rs.getDate("dt"));
		payment.setTypeId(rs.getInt("pt"));
		payment.setSum(rs.getBigDecimal("summa"));
		payment.setUserId(rs.getInt("uid"));
		payment.setTimeChange(rs.getTimestamp("lm"));
		return payment;
	}

	public List<Payment> getPaymentsById(String idList) throws SQLException {
		List<Payment> result = new ArrayList<Payment>();

		// Blank input gives an empty list without a query.
		if (Utils.isBlankString(idList)) {
			return result;
		}

		// For example, "3, ,7" parses to [3, 7] and becomes "id IN (?,?)"; a token such as "x"
		// raises an SQLException.
		List<Integer> ids = parseIdList(idList);
		if (ids.isEmpty()) {
			return result;
		}

		String query = "SELECT * FROM " + TABLE_CONTRACT_PYAMENT
				+ " WHERE id IN (" + placeholders(ids.size()) + ")";
		PreparedStatement ps = con.prepareStatement(query);
		setIds(ps, ids);

		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			result.add(getPaymentFromRs(rs));
		}

		ps.close();
		return result;
	}

	public void deletePaymentsById(String idList) throws SQLException {
		// This checks only for an empty string; whitespace-only input still returns early because
		// it parses to an empty list.
		if (Utils.isEmptyString(idList)) {
			return;
		}

		List<Integer> ids = parseIdList(idList);
		if (ids.isEmpty()) {
			return;
		}
		// The same placeholder string and bindings serve both the archive INSERT and the DELETE,
		// so both touch the same ids.
		String in = placeholders(ids.size());

		String query = "INSERT INTO " + TABLE_CONTRACT_PYAMENT_DELETED
				+ " SELECT * FROM " + TABLE_CONTRACT_PYAMENT
				+ " WHERE id IN (" + in + ")";
		PreparedStatement ps = con.prepareStatement(query);
		setIds(ps, ids);
		ps.executeUpdate();
		ps.close();

		query = "DELETE FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id IN ("
				+ in + ")";
		ps = con.prepareStatement(query);
		setIds(ps, ids);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Empty tokens after trimming are skipped, so stray commas and spaces are tolerated.
	 */
	private static List<Integer> parseIdList(String idList)
			throws SQLException {
		List<Integer> ids = new ArrayList<Integer>();
		for (String token : idList.split(",")) {
			String value = token.trim();
			if (value.length() > 0) {
				try {
					ids.add(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					throw new SQLException("Invalid id: " + value, e);
				}
			}
		}
		return ids;
	}

	/**
	 * Returns count question marks joined by commas; 0 gives an empty string, which callers avoid
	 * by returning early on an empty list.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	private static void setIds(PreparedStatement ps, List<Integer> ids)
			throws SQLException {
		int index = 1;
		for (Integer id : ids) {
			ps.setInt(index++, id);
		}
	}

	/**
	 * @deprecated use {@link #zeroBalancePayment(Date, int, int)}
	 */
	@Deprecated
	public void zeroBalancePayment(Calendar date, int contractId,
			int paymentTypeId) throws BGException {
		if (date != null) {
			zeroBalancePayment(date.getTime(), contractId, paymentTypeId);
		}
	}

	/**
	 * @deprecated use {@link #getPaymentList(int, Period)}
	 */
	@Deprecated
	public List<Payment> getPaymentList(int contractId, Calendar date1,
			Calendar date2) throws SQLException {
		Period period = new Period();
		period.setDateFrom(TimeUtils.convertCalendarToDate(date1));
		period.setDateTo(TimeUtils.convertCalendarToDate(date2));
		return getPaymentList(contractId, period);
	}

	/**
	 * @deprecated use {@linkplain #updatePayment(Payment)}
	 */
	@Deprecated
	public void updatePayment(String id, Payment payment) throws BGException {
		if (payment != null) {
			// An id that fails to parse becomes -1, which makes updatePayment insert a new
			// payment.
			payment.setId(Utils.parseInt(id, -1));
			updatePayment(payment);
		}
	}

	/**
	 * @deprecated use {@link #getPaymentById(int)}
	 */
	@Deprecated
	public Payment getPaymentByID(int id) throws BGException {
		return getPaymentById(id);
	}
}
