/* Stand-in for the hid4java library (old API shape): an open handle on a simulated interface. All state
 * lives in hidDeviceStructure, since the program re-creates HidDevice objects from its two public fields. */
package org.hid4java;

public class HidDevice {
	public final HidServices hidDeviceManager;
	public final HidDeviceStructure hidDeviceStructure;
	private final short vendorId;
	private final short productId;
	private final String serialNumber;

	public HidDevice(HidServices hidDeviceManager, HidDeviceStructure hidDeviceStructure, short vendorId, short productId, String serialNumber) {
		this.hidDeviceManager = hidDeviceManager;
		this.hidDeviceStructure = hidDeviceStructure;
		this.vendorId = vendorId;
		this.productId = productId;
		this.serialNumber = serialNumber;
	}

	public short getVendorId() {
		return vendorId;
	}

	public short getProductId() {
		return productId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/** Writes one output report: chunk length, sequence, total, payload. */
	public int write(byte[] message, int packetLength, byte reportId) {
		// The reportId is ignored in this stub, unlike hid4java, which sends it ahead of the
		// message.
		return hidDeviceStructure.write(message, packetLength);
	}

	/** Reads one 64-byte input report; 0 or less when none came within the timeout. */
	public int read(byte[] data, int timeoutMillis) {
		return hidDeviceStructure.read(data, timeoutMillis);
	}

	public void close() {
		hidDeviceStructure.close();
	}
}
