/*
 * Event carrying product and option changes for one TV account on one device. The module, contract
 * and user ids go to the Event superclass. The four own fields are final, are set once in the
 * constructor and are exposed only through getters.
 */
package ru.seltevo.bgbilling.modules.tv.common.event.access.om;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductEntry;

/**
 * Изменение продуктов аккаунта accountId ТВ модуля на устройстве deviceId, для передачи на
 * устройство.
 */
public class OmTvProductsModifyEvent extends Event {
    private final int deviceId;
    private final int accountId;
    private final List<ProductEntry> productEntries;
    private final List<ProductEntry> optionEntries;

    /**
     * @param optionEntries изменения опций продуктов или null
     */
    public OmTvProductsModifyEvent(int moduleId, int contractId, int userId, int deviceId, int accountId, List<ProductEntry> productEntries,
                                   List<ProductEntry> optionEntries) {
        super(moduleId, contractId, userId);
        this.deviceId = deviceId;
        this.accountId = accountId;
        // The lists are kept as given, not copied. Later changes the caller makes to them
        // therefore show through the getters.
        this.productEntries = productEntries;
        this.optionEntries = optionEntries;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getAccountId() {
        return accountId;
    }

    public List<ProductEntry> getProductEntries() {
        return productEntries;
    }

    public List<ProductEntry> getOptionEntries() {
        return optionEntries;
    }
}
