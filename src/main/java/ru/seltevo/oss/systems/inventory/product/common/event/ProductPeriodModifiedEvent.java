/*
 * Carries a product and its subscription period before and after a change. Module, contract and
 * user ids pass straight to the Event base constructor, and listeners tell creation, change and
 * deletion apart by which of the two periods is null.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

/**
 * Период абонирования продукта изменён: создан (oldProductPeriod - null), изменён или удалён
 * (newProductPeriod - null).
 */
public class ProductPeriodModifiedEvent extends Event {
    /**
     * The owning product is held in its own field, so it is still available when one of the two
     * periods is null.
     */
    private final Product product;
    private final ProductPeriod oldProductPeriod;
    private final ProductPeriod newProductPeriod;

    public ProductPeriodModifiedEvent(int moduleId, int contractId, int userId, Product product, ProductPeriod oldProductPeriod,
                                      ProductPeriod newProductPeriod) {
        super(moduleId, contractId, userId);
        this.product = product;
        this.oldProductPeriod = oldProductPeriod;
        this.newProductPeriod = newProductPeriod;
    }

    public Product getProduct() {
        return product;
    }

    public ProductPeriod getOldProductPeriod() {
        return oldProductPeriod;
    }

    public ProductPeriod getNewProductPeriod() {
        return newProductPeriod;
    }
}
