/*
 * Keeps a contract's subscription periods in memory as an immutable snapshot sorted by start time.
 * newInstance converts ProductPeriod beans into items that hold times in epoch milliseconds.
 * update builds a new snapshot from the current one with one period removed, replaced or added, so
 * code still holding the previous snapshot sees no change.
 */
package ru.seltevo.oss.systems.inventory.product.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

/**
 * Периоды абонирования продуктов договора для работы договора в памяти сервера: неизменяемый
 * список по началу; изменение даёт новый список. Время - в миллисекундах, 0 - граница не задана.
 */
public class ProductPeriodRuntimeList {
    /**
     * Период абонирования (inv_product_period.id).
     */
    public static class ProductPeriodItem {
        public final int id;
        public final int productId;
        public final int productSpecId;
        public final int accountId;
        public final long timeFrom;
        public final long timeTo;

        ProductPeriodItem(ProductPeriod period) {
            this.id = period.getId();
            this.productId = period.getProductId();
            this.productSpecId = period.getProductSpecId();
            this.accountId = period.getAccountId();
            // A null bound becomes 0, so a period with no start sorts as if it began at the epoch.
            this.timeFrom = period.getTimeFrom() != null ? period.getTimeFrom().getTime() : 0;
            this.timeTo = period.getTimeTo() != null ? period.getTimeTo().getTime() : 0;
        }
    }

    public final List<ProductPeriodItem> items;

    private ProductPeriodRuntimeList(List<ProductPeriodItem> items) {
        // The list passed in is sorted in place before List.copyOf, so it must be mutable. That is
        // why newInstance wraps the unmodifiable result of Stream.toList in a new ArrayList.
        items.sort(Comparator.comparingLong(item -> item.timeFrom));
        this.items = List.copyOf(items);
    }

    public static ProductPeriodRuntimeList newInstance(List<ProductPeriod> periods) {
        return new ProductPeriodRuntimeList(new ArrayList<>(periods.stream().map(ProductPeriodItem::new).toList()));
    }

    /**
     * Новый список, где период oldPeriod (null - нет) заменён периодом newPeriod (null - удалён).
     */
    public ProductPeriodRuntimeList update(ProductPeriod oldPeriod, ProductPeriod newPeriod) {
        List<ProductPeriodItem> result = new ArrayList<>(items);
        if (oldPeriod != null) {
            result.removeIf(item -> item.id == oldPeriod.getId());
        }
        if (newPeriod != null) {
            // Removing by newPeriod's id as well keeps ids unique when a period is saved with
            // oldPeriod null. For example, items with ids 5 and 7 plus a new period 7 give one 5
            // and one new 7, not two 7s.
            result.removeIf(item -> item.id == newPeriod.getId());
            result.add(new ProductPeriodItem(newPeriod));
        }
        return new ProductPeriodRuntimeList(result);
    }
}
