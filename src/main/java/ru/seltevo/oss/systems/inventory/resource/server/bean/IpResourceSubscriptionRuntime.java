package ru.seltevo.oss.systems.inventory.resource.server.bean;

/**
 * Подключение адресного ресурса в облегчённом виде: код и границы адресов.
 */
public class IpResourceSubscriptionRuntime {
    public final int id;
    /**
     * The fields are final, but the arrays are shared with the caller, and their contents can
     * still change.
     */
    public final byte[] addressFrom;
    public final byte[] addressTo;

    public IpResourceSubscriptionRuntime(int id, byte[] addressFrom, byte[] addressTo) {
        this.id = id;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
    }
}
