/*
 * Holds the address resource table name for a module and turns result-set rows into IpResource
 * beans. It runs no queries itself, so callers execute the SELECT and pass each row in.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;

/**
 * Доступ к адресным ресурсам (таблица inv_ip_resource_модуль).
 */
public class IpResourceDao extends AbstractDaoConstant {
    public IpResourceDao(Connection con, int moduleId) {
        super(con, "inv_ip_resource", moduleId);
    }

    /**
     * Адресный ресурс из колонок с префиксом prefix ("" - без префикса, "resource." - из выборки с
     * псевдонимом resource).
     */
    public IpResource getIpResourceFromRS(String prefix, ResultSet rs) throws SQLException {
        // prefix is put in front of each column label, so "resource." makes the method read
        // "resource.id", "resource.categoryId" and so on. Addresses come back as raw bytes.
        return new IpResource()
                .setId(rs.getInt(prefix + "id"))
                .setCategoryId(rs.getInt(prefix + "categoryId"))
                .setAddressFrom(rs.getBytes(prefix + "addressFrom"))
                .setAddressTo(rs.getBytes(prefix + "addressTo"))
                .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate(prefix + "dateFrom")))
                .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate(prefix + "dateTo")));
    }
}
