/*
 * Fluent bean for one product: every setter stores its field and returns this so calls can be
 * chained, and nothing is checked or derived. It ties the product to its contract and account and
 * names its specification by id and title. It holds two separate date ranges, the activation
 * period and the subscription period, plus the services.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;
import java.util.List;

import ru.seltevo.common.model.Id;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;

/**
 * Продукт договора (или его аккаунта): спецификация продукта на период активации [timeFrom,
 * timeTo) (null - без границы) и услуги, которые он даёт. Период абонирования - текущий период
 * абонирования продукта, если он есть.
 */
public class Product extends Id {
    private int contractId;
    private int accountId;
    private int productSpecId;
    /**
     * Stored beside productSpecId; nothing here keeps the two in step.
     */
    private String productSpecTitle;
    private Date timeFrom;
    private Date timeTo;
    /**
     * Plain int; no range is checked here.
     */
    private int deviceState;
    /**
     * The subscription range is independent of timeFrom and timeTo; nothing checks that one lies
     * inside the other or that a start precedes its end.
     */
    private Date subscriptionTimeFrom;
    private Date subscriptionTimeTo;
    /**
     * Starts null, so getServiceList returns null until a list is set.
     */
    private List<Service> serviceList;

    /**
     * Overridden only to narrow the return type to Product for chaining.
     */
    @Override
    public Product setId(int id) {
        super.setId(id);
        return this;
    }

    public int getContractId() {
        return contractId;
    }

    public Product setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    public int getAccountId() {
        return accountId;
    }

    public Product setAccountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    public int getProductSpecId() {
        return productSpecId;
    }

    public Product setProductSpecId(int productSpecId) {
        this.productSpecId = productSpecId;
        return this;
    }

    public String getProductSpecTitle() {
        return productSpecTitle;
    }

    public Product setProductSpecTitle(String productSpecTitle) {
        this.productSpecTitle = productSpecTitle;
        return this;
    }

    public Date getTimeFrom() {
        return timeFrom;
    }

    public Product setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
        return this;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public Product setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
        return this;
    }

    /**
     * Состояние на устройстве, которое получают услуги продукта.
     */
    public int getDeviceState() {
        return deviceState;
    }

    public Product setDeviceState(int deviceState) {
        this.deviceState = deviceState;
        return this;
    }

    public Date getSubscriptionTimeFrom() {
        return subscriptionTimeFrom;
    }

    public Product setSubscriptionTimeFrom(Date subscriptionTimeFrom) {
        this.subscriptionTimeFrom = subscriptionTimeFrom;
        return this;
    }

    public Date getSubscriptionTimeTo() {
        return subscriptionTimeTo;
    }

    public Product setSubscriptionTimeTo(Date subscriptionTimeTo) {
        this.subscriptionTimeTo = subscriptionTimeTo;
        return this;
    }

    public List<Service> getServiceList() {
        return serviceList;
    }

    public Product setServiceList(List<Service> serviceList) {
        this.serviceList = serviceList;
        return this;
    }
}
