/*
 * Plain bean for an address range of one category with validity dates. Its fluent setters return
 * this so a row can be turned into a bean in a single chain, as IpResourceDao does. Identity rests
 * on the id alone.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Диапазон адресов [addressFrom, addressTo] категории categoryId, действующий в период
 * [dateFrom, dateTo] (null - без границы). Диапазоны равны, если равны их коды.
 */
public class IpResource extends Id {
    private int categoryId;
    /**
     * The bounds are stored and returned as the same array instances, not copies, so changing an
     * array afterwards also changes the bean.
     */
    private byte[] addressFrom;
    private byte[] addressTo;
    private Date dateFrom;
    private Date dateTo;

    @Override
    public IpResource setId(int id) {
        super.setId(id);
        return this;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public IpResource setCategoryId(int categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public byte[] getAddressFrom() {
        return addressFrom;
    }

    public IpResource setAddressFrom(byte[] addressFrom) {
        this.addressFrom = addressFrom;
        return this;
    }

    public byte[] getAddressTo() {
        return addressTo;
    }

    public IpResource setAddressTo(byte[] addressTo) {
        this.addressTo = addressTo;
        return this;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public IpResource setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public IpResource setDateTo(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    /**
     * Only ids are compared: two beans with different ranges but the same id are equal, and
     * unsaved beans that all have id 0 are equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof IpResource resource && resource.getId() == getId();
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which matches equals, so equal beans always produce the same hash.
        return Integer.hashCode(getId());
    }
}
