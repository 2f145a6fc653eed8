/*
 * Is raised before a subscription period change is committed and carries the product
 * specification, the product, and the period before and after. Unlike ProductModifyEvent it has no
 * process flag or refuse method, so a handler can stop the change only by failing.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

/**
 * Запрос при изменении периода абонирования продукта, до фиксации изменения; ошибка обработчика
 * отменяет изменение.
 */
public class ProductPeriodModifyEvent extends Event {
    private final ProductSpec productSpec;
    private final Product product;
    private final ProductPeriod oldProductPeriod;
    private final ProductPeriod newProductPeriod;

    /**
     * Unlike ProductModifyEvent, moduleId is passed in explicitly here rather than read from
     * productSpec.
     */
    public ProductPeriodModifyEvent(int moduleId, int contractId, int userId, ProductSpec productSpec, Product product,
                                    ProductPeriod oldProductPeriod, ProductPeriod newProductPeriod) {
        super(moduleId, contractId, userId);
        this.productSpec = productSpec;
        this.product = product;
        this.oldProductPeriod = oldProductPeriod;
        this.newProductPeriod = newProductPeriod;
    }

    public ProductSpec getProductSpec() {
        return productSpec;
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
