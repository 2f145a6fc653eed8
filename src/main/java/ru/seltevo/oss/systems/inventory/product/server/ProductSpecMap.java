/*
 * A process-wide, lazily filled cache of each product specification's service links, keyed by
 * specification id. On a miss, get loads the entry from the database over a pooled connection and
 * stores it. The constructor registers two listeners: one evicts a single entry on
 * ServiceLinkModifiedEvent, the other empties the whole map when the ProductSpec directory
 * changes, so the next get reads the data again.
 */
package ru.seltevo.oss.systems.inventory.product.server;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryModifiedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.event.ServiceLinkModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecServiceLinkDao;

/**
 * Услуги спецификаций продуктов сервера: читаются из БД при первом обращении к спецификации и
 * читаются заново после изменения её услуг или справочника спецификаций.
 */
public class ProductSpecMap {
    /**
     * An eager singleton, so the two listeners are registered once, when the class is initialised.
     */
    private static final ProductSpecMap instance = new ProductSpecMap();

    private final Map<Integer, ProductSpecItem> items = new ConcurrentHashMap<>();

    private ProductSpecMap() {
        EventProcessor.getInstance().addListener((event, ctx) -> items.remove(event.getProductSpecId()), ServiceLinkModifiedEvent.class);
        EventProcessor.getInstance().addListener((event, ctx) -> {
            if (event.getDirectoryClass() == ProductSpec.class) {
                items.clear();
            }
        }, DirectoryModifiedEvent.class);
    }

    public static ProductSpecMap getInstance() {
        return instance;
    }

    /**
     * Спецификация с кодом productSpecId и все её услуги.
     */
    public ProductSpecItem get(int productSpecId) throws BGException {
        ProductSpecItem item = items.get(productSpecId);
        if (item == null) {
            Connection con = Setup.getSetup().getDBConnectionFromPool();
            try {
                // The null date reads the specification's links for every period, so a cached
                // entry covers all dates.
                item = new ProductSpecItem(productSpecId, new ProductSpecServiceLinkDao(con, 0).list(productSpecId, null));
            } finally {
                // The connection is returned in finally, so a failed read still releases it. An
                // entry is stored only after a successful read.
                ServerUtils.closeConnection(con);
            }
            items.put(productSpecId, item);
        }
        return item;
    }

    public static class ProductSpecItem {
        public final int productSpecId;
        public final List<ProductSpecServiceLink> serviceLinkList;

        ProductSpecItem(int productSpecId, List<ProductSpecServiceLink> serviceLinkList) {
            this.productSpecId = productSpecId;
            this.serviceLinkList = serviceLinkList;
        }
    }
}
