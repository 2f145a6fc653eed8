/*
 * Plain bean for one service of a contract's product. It holds the contract, account, product and
 * service spec ids, a time span, and a device state as an int. Its fluent setters return this,
 * which ServiceDao.getFromRS uses to build a bean from a row in one chain; updateImpl reads the
 * fields back one by one.
 */
package ru.seltevo.oss.systems.inventory.service.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Услуга договора, которую даёт продукт: спецификация услуги на период [timeFrom, timeTo) (null -
 * без границы) и состояние на устройстве.
 */
public class Service extends Id {
    private int contractId;
    private int accountId;
    private int productId;
    private int serviceSpecId;
    /**
     * ServiceDao reads and writes both times with getTimestamp and setTimestamp, so the time of
     * day is kept.
     */
    private Date timeFrom;
    private Date timeTo;
    /**
     * Stored and returned as a plain int; nothing here interprets its values.
     */
    private int deviceState;

    @Override
    public Service setId(int id) {
        super.setId(id);
        return this;
    }

    public int getContractId() {
        return contractId;
    }

    public Service setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    public int getAccountId() {
        return accountId;
    }

    public Service setAccountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    public int getProductId() {
        return productId;
    }

    public Service setProductId(int productId) {
        this.productId = productId;
        return this;
    }

    public int getServiceSpecId() {
        return serviceSpecId;
    }

    public Service setServiceSpecId(int serviceSpecId) {
        this.serviceSpecId = serviceSpecId;
        return this;
    }

    public Date getTimeFrom() {
        return timeFrom;
    }

    public Service setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
        return this;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public Service setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
        return this;
    }

    public int getDeviceState() {
        return deviceState;
    }

    public Service setDeviceState(int deviceState) {
        this.deviceState = deviceState;
        return this;
    }
}
