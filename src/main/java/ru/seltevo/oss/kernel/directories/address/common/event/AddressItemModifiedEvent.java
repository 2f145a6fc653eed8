package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.model.Id;

/**
 * An item of the address directory (city, area, quarter, street or house) was changed: the class
 * of the item and its id, with the item before (null for a new one) and after the change.
 * Entities with address attributes rebuild the titles of the addresses that refer to it. Not
 * related to a contract.
 */
public abstract class AddressItemModifiedEvent<T extends Id> extends Event {
    private final Class<T> itemClass;
    private final int itemId;
    private final T oldItem;
    private final T newItem;

    protected AddressItemModifiedEvent(int moduleId, int userId, Class<T> itemClass, T oldItem, T newItem) {
        // -1 goes in the contract place, since these events concern no contract.
        super(moduleId, -1, userId);
        this.itemClass = itemClass;
        // The id is read from newItem, so newItem must never be null; only oldItem may be null.
        this.itemId = newItem.getId();
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public Class<T> getItemClass() {
        return itemClass;
    }

    public int getItemId() {
        return itemId;
    }

    public T getOldItem() {
        return oldItem;
    }

    public T getNewItem() {
        return newItem;
    }
}
