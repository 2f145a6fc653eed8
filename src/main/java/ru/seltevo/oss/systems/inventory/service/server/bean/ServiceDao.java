/*
 * Maps contract services to and from one table through the inherited id-based DAO: getFromRS
 * builds a Service from a row, and updateImpl binds its seven fields for a save. The other methods
 * look up or delete rows by contract together with either a product id or a service id.
 */
package ru.seltevo.oss.systems.inventory.service.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;

/**
 * Услуги договоров (таблица inv_service).
 */
public class ServiceDao extends AbstractIdDao<Service> {
    public ServiceDao(Connection con) {
        super(con, "inv_service");
    }

    @Override
    protected Service getFromRS(ResultSet rs) throws SQLException {
        // Every column maps to a bean field. A NULL timeFrom or timeTo stays null because
        // getTimestamp returns null for it.
        return new Service()
                .setId(rs.getInt("id"))
                .setContractId(rs.getInt("contractId"))
                .setAccountId(rs.getInt("accountId"))
                .setProductId(rs.getInt("productId"))
                .setServiceSpecId(rs.getInt("serviceSpecId"))
                .setTimeFrom(rs.getTimestamp("timeFrom"))
                .setTimeTo(rs.getTimestamp("timeTo"))
                .setDeviceState(rs.getInt("deviceState"));
    }

    @Override
    protected void updateImpl(Service service) throws SQLException {
        String querySet = "contractId=?, accountId=?, productId=?, serviceSpecId=?, timeFrom=?, timeTo=?, deviceState=?";
        // The setter calls must follow the column order in querySet, because values are bound by
        // position.
        try (PreparedStatement ps = prepareStatement(service, querySet)) {
            int index = 1;
            ps.setInt(index++, service.getContractId());
            ps.setInt(index++, service.getAccountId());
            ps.setInt(index++, service.getProductId());
            ps.setInt(index++, service.getServiceSpecId());
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(service.getTimeFrom()));
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(service.getTimeTo()));
            ps.setInt(index++, service.getDeviceState());
            // index is 8 at this point, one past deviceState, and is passed with the entity to the
            // inherited executeUpdate.
            executeUpdate(service, index, ps);
        }
    }

    public List<Service> list(int contractId, int productId) throws SQLException {
        // Sorted by timeFrom, and by id for services with equal starts.
        return list("contractId=? AND productId=?", "timeFrom, id", contractId, productId);
    }

    public int delete(int contractId, int serviceId) throws SQLException {
        // Matching on contractId as well means a serviceId that belongs to another contract
        // deletes nothing. Returns the number of rows removed.
        return delete("contractId=? AND id=?", contractId, serviceId);
    }

    public int deleteByProduct(int contractId, int productId) throws SQLException {
        // Removes every service of that product within the contract and returns the number of rows
        // deleted.
        return delete("contractId=? AND productId=?", contractId, productId);
    }
}
