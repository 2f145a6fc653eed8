/*
 * Announces that a specification's service links were replaced. ProductSpecMap listens for it and
 * drops its cached entry for productSpecId, so the next get reads the links again.
 */
package ru.seltevo.oss.systems.inventory.product.common.event;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

/**
 * Услуги спецификации продукта заменены списком linkList.
 */
public class ServiceLinkModifiedEvent extends Event {
    private final int productSpecId;
    private final List<ProductSpecServiceLink> linkList;

    public ServiceLinkModifiedEvent(int moduleId, int userId, int productSpecId, List<ProductSpecServiceLink> linkList) {
        // Contract id -1 means the change is not tied to a contract.
        super(moduleId, -1, userId);
        this.productSpecId = productSpecId;
        this.linkList = linkList;
    }

    public int getProductSpecId() {
        return productSpecId;
    }

    public List<ProductSpecServiceLink> getLinkList() {
        return linkList;
    }
}
