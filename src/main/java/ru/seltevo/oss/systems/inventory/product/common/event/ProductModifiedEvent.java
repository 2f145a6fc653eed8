/*
 * Carries a contract product before and after a change. The module, contract and user ids go to
 * the Event base, and listeners tell creation, change and deletion apart by which product is null.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;

/**
 * Продукт договора изменён: создан (oldProduct - null), изменён или удалён (newProduct - null).
 */
public class ProductModifiedEvent extends Event {
    private final Product oldProduct;
    private final Product newProduct;

    public ProductModifiedEvent(int moduleId, int contractId, int userId, Product oldProduct, Product newProduct) {
        super(moduleId, contractId, userId);
        this.oldProduct = oldProduct;
        this.newProduct = newProduct;
    }

    public Product getOldProduct() {
        return oldProduct;
    }

    public Product getNewProduct() {
        return newProduct;
    }
}
