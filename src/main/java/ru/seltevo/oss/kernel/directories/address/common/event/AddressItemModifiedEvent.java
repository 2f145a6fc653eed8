package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * An item of the address directory (country, city, area, quarter, street or house) was changed:
 * the class of the item and its id. Entities with address attributes rebuild the titles of the
 * addresses that refer to it. Not related to a contract.
 */
public abstract class AddressItemModifiedEvent extends Event {
    private final Class<?> itemClass;
    private final int itemId;

    protected AddressItemModifiedEvent(int moduleId, int userId, Class<?> itemClass, int itemId) {
        super(moduleId, -1, userId);
        this.itemClass = itemClass;
        this.itemId = itemId;
    }

    public Class<?> getItemClass() {
        return itemClass;
    }

    public int getItemId() {
        return itemId;
    }
}
