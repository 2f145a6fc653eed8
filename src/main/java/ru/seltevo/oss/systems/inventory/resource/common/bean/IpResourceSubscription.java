/*
 * Plain bean linking a subscriber to an address range within one address resource for a period.
 * Its fluent setters return this for chaining. It declares no equals or hashCode, so equality is
 * whatever its parent class provides.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Подключение подписчика (договора) к адресам [addressFrom, addressTo] адресного ресурса на
 * период [dateFrom, dateTo] (null - без границы).
 */
public class IpResourceSubscription extends Id {
    /**
     * Id of the address resource the range belongs to. The spelling ipResourse also appears in the
     * accessor names, so renaming the field alone leaves the property name unchanged.
     */
    private int ipResourseId;
    /**
     * The range bounds keep the passed arrays rather than copies, so later changes to those arrays
     * show through the getters.
     */
    private byte[] addressFrom;
    private byte[] addressTo;
    private Date dateFrom;
    private Date dateTo;
    private int subscriberId;
    /**
     * Display title kept alongside subscriberId. Setting one never updates the other.
     */
    private String subscriberTitle;

    @Override
    public IpResourceSubscription setId(int id) {
        super.setId(id);
        return this;
    }

    public int getIpResourseId() {
        return ipResourseId;
    }

    public IpResourceSubscription setIpResourseId(int ipResourseId) {
        this.ipResourseId = ipResourseId;
        return this;
    }

    public byte[] getAddressFrom() {
        return addressFrom;
    }

    public IpResourceSubscription setAddressFrom(byte[] addressFrom) {
        this.addressFrom = addressFrom;
        return this;
    }

    public byte[] getAddressTo() {
        return addressTo;
    }

    public IpResourceSubscription setAddressTo(byte[] addressTo) {
        this.addressTo = addressTo;
        return this;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public IpResourceSubscription setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public IpResourceSubscription setDateTo(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    public int getSubscriberId() {
        return subscriberId;
    }

    public IpResourceSubscription setSubscriberId(int subscriberId) {
        this.subscriberId = subscriberId;
        return this;
    }

    public String getSubscriberTitle() {
        return subscriberTitle;
    }

    public IpResourceSubscription setSubscriberTitle(String subscriberTitle) {
        this.subscriberTitle = subscriberTitle;
        return this;
    }
}
