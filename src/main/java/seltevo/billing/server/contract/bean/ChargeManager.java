/*
 * Reads, writes and deletes rows of contract_charge and reads the contract_charge_types lookup
 * through one JDBC connection given at construction. Every list overload ends in the four-argument
 * getChargeList, which builds its WHERE clause from optional filters and binds parameters in the
 * same order it added them. Rows are turned into Charge beans by getChargeFromRs, which reads
 * columns by name. updateCharge chooses between INSERT and UPDATE by the charge id and writes a
 * generated id back into the bean.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 *
 * Менеджер для работы с начислениями
 *
 */
@Deprecated
public class ChargeManager {
	/**
	 * Supplied by the caller and used by every method here; this class never closes it.
	 */
	private Connection con;

	public ChargeManager(Connection con) {
		this.con = con;
	}

	/**
	 * Получение списка начислений
	 *
	 * @param cid
	 *            ид договора
	 * @param chargeTypeId
	 *            ид типа начислений
	 * @param period
	 *            период в котором нужно получить начисления
	 * @param members
	 * @return список начислений
	 */
	public List<Charge> getChargeList(int cid, int chargeTypeId,
			Period period, int members) throws SQLException {
		List<Charge> result = new ArrayList<Charge>();
		// The id list comes from ContractUtils based on cid and members; a null result means there
		// is nothing to query, and an empty list is returned.
		String cids = ContractUtils.getCidsStringForQuery(cid, members, con);
		if (cids == null) {
			return result;
		}

		Date dateFrom = null;
		Date dateTo = null;
		if (period != null) {
			dateFrom = period.getDateFrom();
			dateTo = period.getDateTo();
		}

		// Each optional filter is appended here and bound below in the same order, and index
		// follows them. For example, chargeTypeId=0 with both dates set gives dt bounds at
		// parameters 1 and 2.
		StringBuilder query = new StringBuilder(
				"SELECT c.id, c.cid, c.comment, c.dt, c.pt, c.summa, c.uid, c.lm FROM contract_charge c "
						+ "WHERE c.cid IN(" + cids + ")");
		// A chargeTypeId of 0 or less means charges of every type.
		if (chargeTypeId > 0) {
			query.append(" AND c.pt=?");
		}

		if (dateFrom != null) {
			query.append(" AND c.dt >= ?");
		}
		// Both date bounds are inclusive, so charges dated on dateTo are included.
		if (dateTo != null) {
			query.append(" AND c.dt <= ?");
		}

		query.append(" ORDER BY dt");

		PreparedStatement ps = con.prepareStatement(query.toString());
		int index = 1;
		if (chargeTypeId > 0) {
			ps.setInt(index++, chargeTypeId);
		}

		if (dateFrom != null) {
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateFrom));
		}
		if (dateTo != null) {
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateTo));
		}

		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			result.add(getChargeFromRs(rs));
		}
		rs.close();
		ps.close();
		return result;
	}

	/**
	 * Получение списка начислений
	 *
	 * @param cid
	 *            ид договора
	 * @param chargeTypeId
	 *            ид типа начислений
	 * @param period
	 *            период в котором нужно получить начисления
	 * @return список начислений
	 */
	public List<Charge> getChargeList(int cid, int chargeTypeId,
			Period period) throws SQLException {
		// Passes members=1 on to getCidsStringForQuery.
		return getChargeList(cid, chargeTypeId, period, 1);
	}

	/**
	 * Получение списка начислений
	 *
	 * @param cid
	 *            ид договора
	 * @return список начислений
	 */
	public List<Charge> getChargeList(int cid) throws SQLException {
		// -1 disables the charge-type filter.
		return getChargeList(cid, -1);
	}

	/**
	 * Получение списка начислений
	 *
	 * @param cid
	 *            ид договора
	 * @param chargeTypeId
	 *            ид типа начислений
	 * @return список начислений
	 */
	public List<Charge> getChargeList(int cid, int chargeTypeId)
			throws SQLException {
		// A null period leaves both date bounds off, so charges of all dates are returned.
		return getChargeList(cid, chargeTypeId, null, 1);
	}

	/**
	 * Полученеи начисления по ид
	 *
	 * @param id
	 *            ид начисления
	 * @return начисление
	 */
	public Charge getChargeById(int id) throws SQLException {
		// Stays null when no row has this id.
		Charge result = null;

		String query = "SELECT * FROM contract_charge WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					result = getChargeFromRs(rs);
				}
			}
		}
		return result;
	}

	/**
	 * Удаление начисления
	 *
	 * @param id
	 *            ид начисления
	 */
	public void deleteCharge(int id) throws SQLException {
		String query = "DELETE FROM contract_charge WHERE id=?";

		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, id);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Обновление начисления
	 *
	 * @param charge
	 *            начисление
	 */
	public void updateCharge(Charge charge) throws BGException {
		if (charge == null) {
			throw new BGException("Charge is null!");
		}

		try {
			int index = 1;
			String query = null;
			PreparedStatement ps = null;

			// An id of 0 or less inserts a new row; a positive id updates the row with that id.
			if (charge.getId() <= 0) {
				query = "INSERT INTO contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?";
				ps = con.prepareStatement(query,
						Statement.RETURN_GENERATED_KEYS);
			} else {
				query = "UPDATE contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?";
				ps = con.prepareStatement(query);
			}

			ps.setDate(index++,
					TimeUtils.convertDateToSqlDate(charge.getDate()));
			ps.setInt(index++, charge.getContractId());
			ps.setInt(index++, charge.getTypeId());
			ps.setInt(index++, charge.getUserId());
			ps.setBigDecimal(index++, charge.getSum());
			ps.setString(index++, charge.getComment());

			// For UPDATE the id fills the seventh placeholder, in the WHERE clause.
			if (charge.getId() > 0) {
				ps.setInt(index++, charge.getId());
			}

			ps.executeUpdate();

			// After an insert the generated key is read from the statement and written into the
			// passed bean, so the caller's object gains its new id.
			if (charge.getId() <= 0) {
				charge.setId(ServerUtils.lastInsertId(ps));
			}

			ps.close();
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * Выдает мапу типов начислений id => title
	 */
	public Map<Integer, String> getTypeTitleMap() {
		// On an SQLException the trace is printed and whatever was read so far is returned,
		// possibly an empty map.
		HashMap<Integer, String> map = new HashMap<Integer, String>();

		String query = "SELECT id,title FROM contract_charge_types";

		try (PreparedStatement ps = con.prepareStatement(query);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				map.put(rs.getInt("id"), rs.getString("title"));
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Reads by column name, so any query that feeds it must select id, cid, comment, dt, pt,
	 * summa, uid and lm.
	 */
	private Charge getChargeFromRs(ResultSet rs) throws SQLException {
		return new Charge().setId(rs.getInt("id"))
				.setContractId(rs.getInt("cid"))
				.setComment(rs.getString("comment"))
				.setDate(rs.getDate("dt")).setTypeId(rs.getInt("pt"))
				.setSum(rs.getBigDecimal("summa")).setUserId(rs.getInt("uid"))
				.setTimeChange(rs.getTimestamp("lm"));
	}
}
