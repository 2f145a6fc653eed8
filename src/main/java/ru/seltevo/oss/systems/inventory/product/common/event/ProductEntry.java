/*
 * Holds a product before and after a change for a device, with the device state before and after.
 * All four fields are set once in the constructor and are only read after that.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import ru.seltevo.oss.systems.inventory.product.common.bean.Product;

/**
 * Изменение продукта для устройства: продукт до и после, состояние до и после (1 - включён, 0 -
 * выключен).
 */
public class ProductEntry {
    private final Product oldProduct;
    private final Product newProduct;
    /**
     * States are shorts where 1 means on and 0 means off. Nothing here checks that a value is in
     * that range.
     */
    private final short oldState;
    private final short newState;

    public ProductEntry(Product oldProduct, Product newProduct, short oldState, short newState) {
        this.oldProduct = oldProduct;
        this.newProduct = newProduct;
        this.oldState = oldState;
        this.newState = newState;
    }

    public Product getOldProduct() {
        return oldProduct;
    }

    public Product getNewProduct() {
        return newProduct;
    }

    public short getOldState() {
        return oldState;
    }

    public short getNewState() {
        return newState;
    }
}
