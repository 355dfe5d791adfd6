/* Stand-in for the hid4java library (old API shape): the HID bus. It holds simulated HEX-NET interfaces
 * (SimulatedHexNet), as many as the system property hexnet.sim.count says (default 1); tests and tries
 * attach and detach them here. */
package org.hid4java;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hid4java.event.HidServicesEvent;

public class HidServices {
	private final List<HidServicesListener> listeners = new CopyOnWriteArrayList<HidServicesListener>();
	private final List<SimulatedHexNet> attached = new CopyOnWriteArrayList<SimulatedHexNet>();

	HidServices() {
		for (int i = 0; i < Integer.getInteger("hexnet.sim.count", 1); i++)
			attached.add(new SimulatedHexNet(i));
	}

	public void addHidServicesListener(HidServicesListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public List<HidDeviceInfo> getAttachedHidDevices() {
		List<HidDeviceInfo> infos = new ArrayList<HidDeviceInfo>();
		for (SimulatedHexNet device : attached)
			infos.add(new HidDeviceInfo(device));
		return infos;
	}

	/** Opens a new handle on the attached device with this path and ids, or returns null. */
	public HidDevice getHidDevice(String path, short vendorId, short productId, String serialNumber) {
		for (SimulatedHexNet device : attached)
			if (device.path.equals(path) && device.productId() == productId)
				return new HidDevice(this, new HidDeviceStructure(device), vendorId, productId, serialNumber);
		return null;
	}

	/** The simulated interfaces now on the bus, in attach order. */
	public List<SimulatedHexNet> getSimulatedDevices() {
		return attached;
	}

	public void attach(SimulatedHexNet device) {
		attached.add(device);
		for (HidServicesListener listener : listeners)
			listener.hidDeviceAttached(new HidServicesEvent(new HidDeviceInfo(device)));
	}

	public void detach(SimulatedHexNet device) {
		attached.remove(device);
		for (HidServicesListener listener : listeners)
			listener.hidDeviceDetached(new HidServicesEvent(new HidDeviceInfo(device)));
	}
}
