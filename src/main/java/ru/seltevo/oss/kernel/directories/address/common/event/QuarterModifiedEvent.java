/*
 * Event for a quarter change, tagged with Quarter.class. oldQuarter is null for a new quarter, and
 * newQuarter must be non-null.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

/**
 * Квартал справочника адресов добавлен или изменён.
 */
public class QuarterModifiedEvent extends AddressItemModifiedEvent<Quarter> {
    public QuarterModifiedEvent(int moduleId, int userId, Quarter oldQuarter, Quarter newQuarter) {
        super(moduleId, userId, Quarter.class, oldQuarter, newQuarter);
    }
}
