/*
 * Extends hid4java device info so a listed device can be opened directly through the shared HID
 * services.
 */
package com.prironex.hexnetconfig;

import org.hid4java.HidDevice;
import org.hid4java.HidDeviceInfo;
import org.hid4java.HidException;
import org.hid4java.HidManager;
import org.hid4java.HidServices;

public final class OpenableDeviceInfo extends HidDeviceInfo {

	private HidServices services;

	public OpenableDeviceInfo(HidDeviceInfo base) {
		super(base.infostruct);
		try {
			// If this fails, the stack trace is printed and services stays unset.
			services = HidManager.getHidServices();
		} catch (HidException e) {
			e.printStackTrace();
		}
	}

	public final ManagedHidDevice openDevice() {

		ManagedHidDevice dev = null;
		HidDevice device;
		// Looks the device up by path, vendor and product with no serial number; a match is
		// wrapped and marked opened so close will release it, otherwise null is returned.
		if ((device = services.getHidDevice(getPath(), getVendorId(), getProductId(), null)) != null) {
			dev = new ManagedHidDevice(device);
			dev.opened = true;
		}
		return dev;
	}
}
