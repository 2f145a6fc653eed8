/*
 * Reads and writes contract notes kept in the contract_comment table, one row per note tied to a
 * contract by cid. getFromRS and updateImpl are the row mapping and save hooks of the generic
 * id-based DAO base class. The list, count, delete and XML export methods all select rows by
 * contract id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

public class ContractNoteDao extends AbstractIdDao<ContractNote> {

    public ContractNoteDao(Connection con) {
        // The base class is given the table name; tableName is used in the queries below, except
        // the count query, which names the table itself.
        super(con, "contract_comment");
    }

    @Override
    protected ContractNote getFromRS(ResultSet rs) throws SQLException {
        // Database columns differ from bean names: subject becomes the title, visibled the visible
        // flag, uid the author and dt the note time.
        return new ContractNote()
                .setId(rs.getInt("id"))
                .setContractId(rs.getInt("cid"))
                .setDateTime(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("dt")))
                .setUserId(rs.getInt("uid"))
                .setTitle(rs.getString("subject"))
                .setComment(rs.getString("comment"))
                .setVisible(rs.getBoolean("visibled"));
    }

    @Override
    protected void updateImpl(ContractNote note) throws SQLException {
        // The placeholder order here must match the binding order below, from subject (1) through
        // cid (6).
        String querySet = "subject=?, comment=?, uid=?, visibled=?, dt=?, cid=?";
        try(PreparedStatement ps = prepareStatement(note, querySet)){
            int index = 1;
            ps.setString(index++, note.getTitle());
            ps.setString(index++, note.getComment());
            ps.setInt(index++, note.getUserId());
            ps.setBoolean(index++, note.isVisible());
            // A note with no time is saved with the current server time, so dt is never written
            // empty through this path.
            ps.setTimestamp(index++,
                    TimeUtils.convertLocalDateTimeToTimestamp(note.getDateTime() == null ? LocalDateTime.now() : note.getDateTime()));

            ps.setInt(index++, note.getContractId());
            // After six bindings index is 7, the next free position, which is handed to the base
            // class along with the statement.
            executeUpdate(note, index, ps);
        }
    }
	
	public List<ContractNote> list(int contractId, boolean onlyForCustomer) throws SQLException {
    	// Always filters on the contract and returns newest notes first. With onlyForCustomer set,
    	// only notes flagged visible are returned.
    	return list("cid=? "+(onlyForCustomer?" AND visibled=true":""),"dt DESC", contractId);
	}

    /**
     * Exports uid, subject, comment and dt of every note of the contract, with no visibility
     * filter, and passes the table name to the shared XML writer.
     */
    public void resultSetToXML(final XMLStreamWriter xmlStreamWriter, final int contractId) throws Exception {

        String query = "SELECT uid, subject, comment, dt FROM " + tableName + " WHERE cid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                ServerUtils.resultSetToXML(rs, xmlStreamWriter, tableName);
            }
        }
    }

    public int getContractNoteCount(final int contractId) throws SQLException {
        int result = 0;
        String query = "SELECT count(*) FROM contract_comment WHERE cid=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                // count(*) returns one row, so the loop runs once. The initial 0 is kept only if
                // no row comes back.
                while (rs.next()) {
                    result = rs.getInt(1);
                }
            }
        }

        return result;
    }

    /**
     * Removes every note of the contract in one statement. A contract with no notes changes
     * nothing.
     */
    public void deleteContractNotes(int contractId) throws SQLException {
        String query = "DELETE FROM " + tableName + " WHERE cid=?";

        try (PreparedStatement ps = con.prepareStatement(query)){
            int index = 1;
            ps.setInt(index++, contractId);
            ps.executeUpdate();
        }
    }
}
