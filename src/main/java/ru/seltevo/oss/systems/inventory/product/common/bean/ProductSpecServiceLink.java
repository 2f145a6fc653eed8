/*
 * Links a product specification id to a service specification id for a period of dates. Each
 * setter returns this for chaining, and a null date leaves that side of the period open.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;

/**
 * Услуга, которую даёт продукт, с периодом действия связи (null - без границы).
 */
public class ProductSpecServiceLink {
    private int productSpecId;
    private int serviceSpecId;
    /**
     * Both dates are whole days and count inclusively. ProductUtils turns them into a time range
     * that starts at the beginning of dateFrom's day and ends at the beginning of the day after
     * dateTo.
     */
    private Date dateFrom;
    private Date dateTo;

    public int getProductSpecId() {
        return productSpecId;
    }

    public ProductSpecServiceLink setProductSpecId(int productSpecId) {
        this.productSpecId = productSpecId;
        return this;
    }

    public int getServiceSpecId() {
        return serviceSpecId;
    }

    public ProductSpecServiceLink setServiceSpecId(int serviceSpecId) {
        this.serviceSpecId = serviceSpecId;
        return this;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public ProductSpecServiceLink setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public ProductSpecServiceLink setDateTo(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }
}
