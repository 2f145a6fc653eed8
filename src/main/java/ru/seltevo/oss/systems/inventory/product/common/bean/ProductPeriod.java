/*
 * Fluent bean for one subscription period of a product, linked by productId and repeating the
 * product's spec, contract and account ids. Setters return this and nothing is validated, so
 * timeFrom is not checked against timeTo.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Период абонирования продукта [timeFrom, timeTo) (null - без границы).
 */
public class ProductPeriod extends Id {
    /**
     * Id of the product this period belongs to; the spec, contract and account ids below are
     * stored separately and not checked against it.
     */
    private int productId;
    private int productSpecId;
    private int contractId;
    private int accountId;
    private Date timeFrom;
    private Date timeTo;

    /**
     * Overridden to return ProductPeriod so setId can be chained.
     */
    @Override
    public ProductPeriod setId(int id) {
        super.setId(id);
        return this;
    }

    public int getProductId() {
        return productId;
    }

    public ProductPeriod setProductId(int productId) {
        this.productId = productId;
        return this;
    }

    public int getProductSpecId() {
        return productSpecId;
    }

    public ProductPeriod setProductSpecId(int productSpecId) {
        this.productSpecId = productSpecId;
        return this;
    }

    public int getContractId() {
        return contractId;
    }

    public ProductPeriod setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    public int getAccountId() {
        return accountId;
    }

    public ProductPeriod setAccountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    public Date getTimeFrom() {
        return timeFrom;
    }

    public ProductPeriod setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
        return this;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public ProductPeriod setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
        return this;
    }
}
