package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.common.TimeUtils;

/**
 * Границы периода услуги продукта: пересечение периода продукта (время, конец не включается) и
 * периода связи продукта с услугой (даты включительно). null - без границы.
 */
public class ProductUtils {
    /**
     * Позднее из начала продукта и начала дня dateFrom.
     */
    public static Date timeFrom(Date productTimeFrom, Date dateFrom, Calendar calendar) {
        // dateFrom is cut back to 00:00 of its own day in the calendar's time zone, so a link
        // starting any time on day D starts at D 00:00.
        Date linkTimeFrom = dayStart(dateFrom, 0, calendar);
        if (productTimeFrom == null || linkTimeFrom == null) {
            // A null bound means no limit, so the other bound wins; if both are null the result is
            // null.
            return productTimeFrom != null ? productTimeFrom : linkTimeFrom;
        }
        return productTimeFrom.after(linkTimeFrom) ? productTimeFrom : linkTimeFrom;
    }

    /**
     * Раннее из конца продукта и конца дня dateTo (начала следующего дня).
     */
    public static Date timeTo(Date productTimeTo, Date dateTo, Calendar calendar) {
        // dateTo is inclusive, so the exclusive end is 00:00 of the next day: link dateTo D at
        // 15:30 gives D+1 00:00.
        Date linkTimeTo = dayStart(dateTo, 1, calendar);
        if (productTimeTo == null || linkTimeTo == null) {
            return productTimeTo != null ? productTimeTo : linkTimeTo;
        }
        return productTimeTo.before(linkTimeTo) ? productTimeTo : linkTimeTo;
    }

    /**
     * The passed calendar is reused and left set to the result, so one calendar must not be shared
     * between threads.
     */
    private static Date dayStart(Date date, int addDays, Calendar calendar) {
        if (date == null) {
            return null;
        }
        calendar.setTime(date);
        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
        // DAY_OF_MONTH addition carries over month and year ends.
        calendar.add(Calendar.DAY_OF_MONTH, addDays);
        return calendar.getTime();
    }
}
