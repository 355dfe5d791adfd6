/* Stand-in for the hid4java library (old API shape): the description of an attached device; its native
 * info struct is the simulated interface itself. */
package org.hid4java;

public class HidDeviceInfo {
	public final SimulatedHexNet infostruct;

	public HidDeviceInfo(SimulatedHexNet infostruct) {
		this.infostruct = infostruct;
	}

	public String getPath() {
		return infostruct.path;
	}

	public short getVendorId() {
		return SimulatedHexNet.VENDOR_ID;
	}

	public short getProductId() {
		return infostruct.productId();
	}

	@Override
	public String toString() {
		return String.format("HidDeviceInfo[path=%s, vid=%04x, pid=%04x]", getPath(), getVendorId(), getProductId());
	}
}
