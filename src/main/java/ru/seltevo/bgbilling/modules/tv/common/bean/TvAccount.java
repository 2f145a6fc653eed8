/*
 * Plain bean for a TV account: the id comes from Id, and the device is set through a setter that
 * returns this for chaining.
 */
package ru.seltevo.bgbilling.modules.tv.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Аккаунт ТВ договора на устройстве deviceId.
 */
public class TvAccount extends Id {
    private int deviceId;

    public int getDeviceId() {
        return deviceId;
    }

    public TvAccount setDeviceId(int deviceId) {
        this.deviceId = deviceId;
        return this;
    }
}
