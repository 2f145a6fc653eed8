/*
 * Announces a module-wide change to product specifications and carries the changed specification
 * before and after when they are known. It is not tied to any contract.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

/**
 * Спецификации продуктов модуля изменены; изменённая спецификация до и после изменения, если
 * известна.
 */
public class ProductSpecModifiedEvent extends Event {
    private final ProductSpec oldProductSpec;
    private final ProductSpec newProductSpec;

    public ProductSpecModifiedEvent(int moduleId, int userId, ProductSpec oldProductSpec, ProductSpec newProductSpec) {
        // -1 fills the contract id because the change concerns the module's specifications, not a
        // contract.
        super(moduleId, -1, userId);
        this.oldProductSpec = oldProductSpec;
        this.newProductSpec = newProductSpec;
    }

    public ProductSpec getOldProductSpec() {
        return oldProductSpec;
    }

    public ProductSpec getNewProductSpec() {
        return newProductSpec;
    }
}
