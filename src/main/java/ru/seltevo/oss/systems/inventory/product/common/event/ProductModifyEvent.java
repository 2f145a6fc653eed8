package ru.seltevo.oss.systems.inventory.product.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

/**
 * Запрос перед изменением продукта договора (newProduct - null при удалении): обработчик
 * запрещает изменение, сбросив process и задав текст ошибки.
 */
public class ProductModifyEvent extends Event {
    private final ProductSpec productSpec;
    private final Product oldProduct;
    private final Product newProduct;
    /**
     * The only field that is not final, so that refuse can clear it after construction.
     */
    private boolean process;
    private final boolean check;
    private String message;

    /**
     * @param process изменение разрешено, пока обработчик не запретит
     * @param check   обработчик проверяет изменение и может его запретить
     */
    public ProductModifyEvent(int contractId, int userId, ProductSpec productSpec, Product oldProduct, Product newProduct,
                              boolean process, boolean check) {
        // The module is taken from productSpec, so productSpec must not be null here.
        super(productSpec.getModuleId(), contractId, userId);
        this.productSpec = productSpec;
        this.oldProduct = oldProduct;
        this.newProduct = newProduct;
        this.process = process;
        this.check = check;
    }

    public ProductSpec getProductSpec() {
        return productSpec;
    }

    public Product getOldProduct() {
        return oldProduct;
    }

    public Product getNewProduct() {
        return newProduct;
    }

    public boolean isCheck() {
        return check;
    }

    /**
     * Read by the caller after all handlers have run to decide whether to apply the change.
     */
    public boolean isProcess() {
        return process;
    }

    /**
     * Запрещает изменение с текстом ошибки message.
     */
    public void refuse(String message) {
        // No method sets process back to true, so one refusal is final; a later refuse only
        // replaces the message, and the last text wins.
        this.process = false;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
