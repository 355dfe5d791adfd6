/*
 * Rebuilds a hid4java device from an existing one and tracks an open flag. close calls the
 * library's close only while the flag is set, so repeated calls do nothing.
 */
package com.prironex.hexnetconfig;

import org.hid4java.HidDevice;

public final class HidDeviceWrapper extends HidDevice {
    boolean open;

    public HidDeviceWrapper(HidDevice device) {
        super(device.hidDeviceManager, device.hidDeviceStructure, device.getVendorId(), device.getProductId(), device.getSerialNumber());
        open = false;
    }

    @Override
    public final void close() {
        if (open)
            super.close();
        open = false;
    }

}
