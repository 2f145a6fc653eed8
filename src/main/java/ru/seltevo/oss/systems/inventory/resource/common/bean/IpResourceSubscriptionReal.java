/*
 * Plain bean for a range that a subscriber actually occupies over a period. It has the same
 * address, date and subscriber fields as IpResourceSubscription but no resource id. Its fluent
 * setters return this so an instance can be filled in a single chain.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Адреса [addressFrom, addressTo], которые подписчик действительно занимает в период [dateFrom,
 * dateTo] (null - без границы), без привязки к адресному ресурсу.
 */
public class IpResourceSubscriptionReal extends Id {
    /**
     * Both bounds are held by reference, so changes made to an array after setting it show through
     * the getter.
     */
    private byte[] addressFrom;
    private byte[] addressTo;
    private Date dateFrom;
    private Date dateTo;
    /**
     * subscriberTitle is set separately and is never derived from subscriberId.
     */
    private int subscriberId;
    private String subscriberTitle;

    @Override
    public IpResourceSubscriptionReal setId(int id) {
        super.setId(id);
        return this;
    }

    public byte[] getAddressFrom() {
        return addressFrom;
    }

    public IpResourceSubscriptionReal setAddressFrom(byte[] addressFrom) {
        this.addressFrom = addressFrom;
        return this;
    }

    public byte[] getAddressTo() {
        return addressTo;
    }

    public IpResourceSubscriptionReal setAddressTo(byte[] addressTo) {
        this.addressTo = addressTo;
        return this;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public IpResourceSubscriptionReal setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public IpResourceSubscriptionReal setDateTo(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    public int getSubscriberId() {
        return subscriberId;
    }

    public IpResourceSubscriptionReal setSubscriberId(int subscriberId) {
        this.subscriberId = subscriberId;
        return this;
    }

    public String getSubscriberTitle() {
        return subscriberTitle;
    }

    public IpResourceSubscriptionReal setSubscriberTitle(String subscriberTitle) {
        this.subscriberTitle = subscriberTitle;
        return this;
    }
}
