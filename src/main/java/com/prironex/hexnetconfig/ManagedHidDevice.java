/*
 * Wraps a hid4java device by copying its fields, and tracks an opened flag so close reaches the
 * underlying device only while that flag is set.
 */
package com.prironex.hexnetconfig;

import org.hid4java.HidDevice;

public final class ManagedHidDevice extends HidDevice {

	boolean opened = false;

	public ManagedHidDevice(HidDevice base) {
		super(base.hidDeviceManager, base.hidDeviceStructure, base
				.getVendorId(), base.getProductId(), base.getSerialNumber());
	}

	public final void close() {
		// A second close, or a close on a wrapper never marked opened, skips the underlying close.
		if(opened)
			super.close();
		opened=false;
	}
}
