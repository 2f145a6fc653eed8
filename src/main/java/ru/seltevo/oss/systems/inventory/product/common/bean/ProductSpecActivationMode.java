/*
 * Holds a product activation mode: the id and title it inherits plus an optional validity period.
 * Every setter returns this so calls can be chained, and clone gives a separate instance of the
 * same type.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Режим активации продукта; в спецификации продукта - с периодом, когда он в ней действует.
 */
public class ProductSpecActivationMode extends IdTitle implements Cloneable {
    /**
     * Together with dateTo this bounds the period in which the mode is in force in a product
     * specification. No setter checks that dateFrom is not after dateTo.
     */
    private Date dateFrom;
    private Date dateTo;

    @Override
    public ProductSpecActivationMode setId(int id) {
        super.setId(id);
        return this;
    }

    @Override
    public ProductSpecActivationMode setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public ProductSpecActivationMode setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public ProductSpecActivationMode setDateTo(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    @Override
    public ProductSpecActivationMode clone() {
        try {
            return (ProductSpecActivationMode) super.clone();
        } catch (CloneNotSupportedException ex) {
            // The checked CloneNotSupportedException is rethrown as an unchecked
            // IllegalStateException, so callers of clone need no try block.
            throw new IllegalStateException(ex);
        }
    }
}
