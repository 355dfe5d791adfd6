/*
 * Wraps a hid4java device description so that it can open itself. The constructor copies the
 * description and fetches the HID services. open looks the device up by path, vendor id and
 * product id, and returns a HidDeviceWrapper marked open, or null when the lookup finds nothing.
 */
package com.prironex.hexnetconfig;

import org.hid4java.HidDevice;
import org.hid4java.HidDeviceInfo;
import org.hid4java.HidException;
import org.hid4java.HidManager;
import org.hid4java.HidServices;

public final class HidDeviceInfoWrapper extends HidDeviceInfo {
    private HidServices services;

    public HidDeviceInfoWrapper(HidDeviceInfo hidDeviceInfo) {
        super(hidDeviceInfo.infostruct);

        try {
            services = HidManager.getHidServices();
        } catch (HidException e) {
            e.printStackTrace();
        }
    }

    public final HidDeviceWrapper open() {
        HidDeviceWrapper device = null;
        HidDevice raw;

        if ((raw = services.getHidDevice(getPath(), getVendorId(), getProductId(), null)) != null) {
            device = new HidDeviceWrapper(raw);
            device.open = true;
        }

        return device;
    }

}
