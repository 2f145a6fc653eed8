/*
 * Plain bean tying a subscriber to one number of a phone resource for a period. It follows
 * IpResourceSubscription but holds a single long number in place of an address range. Its fluent
 * setters return this for chaining.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Подключение подписчика (договора) к номеру phone телефонного ресурса на период [dateFrom,
 * dateTo] (null - без границы).
 */
public class PhoneResourceSubscription extends Id {
    /**
     * Id of the phone resource, with the same "Resourse" spelling used in its accessor names.
     */
    private int phoneResourseId;
    /**
     * Because the number is a long, any leading zeros of a dialled number are not kept.
     */
    private long phone;
    private Date dateFrom;
    private Date dateTo;
    /**
     * subscriberTitle is set separately and is never derived from subscriberId.
     */
    private int subscriberId;
    private String subscriberTitle;

    @Override
    public PhoneResourceSubscription setId(int id) {
        super.setId(id);
        return this;
    }

    public int getPhoneResourseId() {
        return phoneResourseId;
    }

    public PhoneResourceSubscription setPhoneResourseId(int phoneResourseId) {
        this.phoneResourseId = phoneResourseId;
        return this;
    }

    public long getPhone() {
        return phone;
    }

    public PhoneResourceSubscription setPhone(long phone) {
        this.phone = phone;
        return this;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public PhoneResourceSubscription setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public PhoneResourceSubscription setDateTo(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    public int getSubscriberId() {
        return subscriberId;
    }

    public PhoneResourceSubscription setSubscriberId(int subscriberId) {
        this.subscriberId = subscriberId;
        return this;
    }

    public String getSubscriberTitle() {
        return subscriberTitle;
    }

    public PhoneResourceSubscription setSubscriberTitle(String subscriberTitle) {
        this.subscriberTitle = subscriberTitle;
        return this;
    }
}
